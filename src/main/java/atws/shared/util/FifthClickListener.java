package atws.shared.util;

import android.view.View;

/**
 * A screen that reacts to the hidden fifth click (the hot key that opens the debug tools).
 */
public interface FifthClickListener {

    /** Whether the fifth click is to be watched on this screen. */
    boolean installFifthClick();

    /** The view whose clicks are counted, or null for the screen's own. */
    View fifthClickView();

    void onFifthClick();
}
