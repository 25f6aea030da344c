package atws.activity.selectcontract;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import atws.activity.base.BaseActivity;
import atws.activity.login.LoginSteps;
import atws.activity.menu.NavSteps;
import atws.app.R;

/** Steps of the contract search jobs: the search from a screen's toolbar, typing, the texts a screen shows. */
public final class SearchSteps {
    private SearchSteps() {
    }

    /** The home page the toolbar search started from ({@link #fromToolbar}). */
    public static BaseActivity<?> home;

    /** From the program's start: logs in, goes to the home page by the drawer and taps its toolbar's search. */
    public static QueryContractActivity fromToolbar() {
        BaseActivity<?> main = NavSteps.mainScreen();
        NavSteps.openDrawer(main);
        NavSteps.select(main, "Home");
        home = (BaseActivity<?>) NavSteps.opened(main);
        return searchFrom(home);
    }

    /** Taps the screen's toolbar search. */
    public static QueryContractActivity searchFrom(BaseActivity<?> screen) {
        screen.getTwsToolbar().getSearchView().performClick();
        LoginSteps.idle();
        return LoginSteps.next(screen, QueryContractActivity.class);
    }

    /** The finished screen's result reaches the screen under it, which comes back on top (as Android does). */
    public static void backWithResult(Activity finished, Activity under) {
        org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(finished);
        org.robolectric.Shadows.shadowOf(under).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        LoginSteps.back(finished, under);
    }

    /**
     * The intent of the screen (class name) the given one starts, waited for up to 10 s (by name: the screen
     * may wait outside the build).
     */
    public static android.content.Intent started(Activity from, String className) {
        android.content.Intent[] found = new android.content.Intent[1];
        assertTrue(className + " not started", LoginSteps.waitFor(() -> {
            android.content.Intent i;
            while (found[0] == null && (i = org.robolectric.Shadows.shadowOf(from).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(className)) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        }));
        return found[0];
    }

    /** Types the text into the search field (as a keyboard would: the field's text changes). */
    public static void type(QueryContractActivity search, String text) {
        ((EditText) search.findViewById(R.id.EditTextContractSelect)).setText(text);
        LoginSteps.idle();
    }

    /** Presses Enter in the search field. */
    public static void enter(QueryContractActivity search) {
        EditText editor = search.findViewById(R.id.EditTextContractSelect);
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        LoginSteps.idle();
    }

    /** Waits until the view (id) of the screen shows a text containing the given one; fails after 10 s. */
    public static void waitForText(Activity a, int id, String text) {
        assertTrue(text + " not shown; shown: " + texts(a.findViewById(id)),
                LoginSteps.waitFor(() -> NavSteps.frames(a, () -> true) && String.join("|", texts(a.findViewById(id))).contains(text)));
    }

    /** Taps the innermost clickable view under the root that shows the text. */
    public static void tap(View root, String text) {
        View target = find(root, text);
        assertTrue(text + " not shown; shown: " + texts(root), target != null);
        target.performClick();
        LoginSteps.idle();
    }

    private static View find(View v, String text) {
        if (v == null || v.getVisibility() != View.VISIBLE || !String.join("|", texts(v)).contains(text)) {
            return null;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return v.isClickable() ? v : null;
    }

    /** The marked ranges ("start-end", the character styles set on it) of the text view under the root that shows the text. */
    public static String marks(View root, String text) {
        TextView view = (TextView) atws.activity.liveorders.OrdersTradesSteps.find(root, text);
        assertTrue(text + " not shown; shown: " + texts(root), view != null);
        java.util.TreeSet<String> marks = new java.util.TreeSet<>();
        if (view.getText() instanceof android.text.Spanned) {
            android.text.Spanned s = (android.text.Spanned) view.getText();
            for (Object span : s.getSpans(0, s.length(), android.text.style.CharacterStyle.class)) {
                marks.add(s.getSpanStart(span) + "-" + s.getSpanEnd(span));
            }
        }
        return marks.toString();
    }

    /** The texts of the shown text views under the view, in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }
}
