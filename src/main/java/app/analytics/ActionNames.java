/*
 * Maps UI action names to the short codes used in analytics; mapAction looks each name up in a
 * fixed table and falls back to the name itself.
 */
package app.analytics;

import utils.AppLog;

import java.util.HashMap;
import java.util.Map;

public class ActionNames {
    @Deprecated
    private static final Map<String, String> actionNames = new HashMap<String, String>();
    static {
        actionNames.put("open", "open");
        actionNames.put("close", "close");
        actionNames.put("click", "c");
        actionNames.put("type", "k");
        actionNames.put("play", "play");
        actionNames.put("pause", "pause");
    }
    
    /**
     * A name with no table entry comes back unchanged, so "click" becomes "c" while "scroll" stays
     * "scroll"; a null action finds no entry and returns null.
     */
    public static String mapAction(String action) {
        String prefix = actionNames.get(action);
        return !AppLog.isEmpty(prefix) ? prefix : action;
    }
}
