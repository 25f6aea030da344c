package atws.shared.activity.combo;

import atws.shared.model.RecordUpdateListener;

/**
 * The option chain screen's listener of its records (the legs' and the combo's market data), told
 * too when the screen shows or hides.
 */
public interface ComboCallback extends RecordUpdateListener {
    void onVisibilityChanged(boolean visible);
}
