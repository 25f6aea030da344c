package atws.activity.base;

import android.app.Activity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

/**
 * Passes the characters typed in a web view that the page did not take to the screen's own key
 * handling (BaseActivityLogic.handleKey).
 */
public class KeyDispatcher {
    private static final KeyDispatcher s_instance = new KeyDispatcher();

    public static KeyDispatcher getInstance() {
        return s_instance;
    }

    public void dispatchChar(char c, Activity activity) {
        if (!(activity instanceof ChartStyle)) {
            return;
        }
        final BaseActivityLogic logic = ((ChartStyle) activity).baseLogic();
        if (logic == null) {
            return;
        }
        final KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(new char[]{c});
        if (events != null) {
            for (KeyEvent event : events) {
                logic.handleKey(event);
            }
        }
    }
}
