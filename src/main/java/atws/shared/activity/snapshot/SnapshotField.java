/*
 * Wraps one TextView, found by id under a root view, so that it never shows truly empty text: null
 * or empty input becomes a single-space placeholder, and empty or placeholder text gets a
 * transparent background. A text change requests a layout on the root only when the shown text
 * actually differs. An invalid text color falls back to the color the view had at construction. A
 * PrivacyModeTextView receives the given privacy mode before anything else.
 */
package atws.shared.activity.snapshot;

import android.view.View;
import android.widget.TextView;

import utils.AppLog;

import atws.shared.ui.component.PrivacyMode;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.util.ViewUtils;

import common.graphics.Colors;

public class SnapshotField {
    protected final TextView textView;
    private View rootView;
    private String placeholder = null;
    /**
     * Captured once in the constructor, after the privacy setup, as the fallback for invalid
     * colors.
     */
    private final int defaultTextColor;

    public SnapshotField(View rootView_, int id, PrivacyMode prv, boolean usePlaceholder) {
        this.rootView = rootView_;
        textView = ViewUtils.findTextView(rootView, id);
        if (textView instanceof PrivacyModeTextView) {
            ((PrivacyModeTextView)textView).initPrivacyDisplayMode(prv);
        }
        defaultTextColor = textView.getCurrentTextColor();
        // With usePlaceholder, the view starts as the placeholder, which is a single space while
        // placeholder is null.
        if (usePlaceholder) {
            textView.setText(placeholderText());
        }
    }

    public SnapshotField(View rootView_, int id, PrivacyMode prv) {
        this(rootView_, id, prv, true);
    }

    public TextView getTextView() {
        return textView;
    }

    public View getRootView() {
        return rootView;
    }

    private String placeholderText() {
        return placeholder == null ? " " : placeholder;
    }

    /**
     * Example: null becomes " ", which differs from a shown "12.5", so the text is replaced, a
     * layout is requested and the background is cleared.
     */
    public void setText(CharSequence text) {
        if (AppLog.isEmpty(text)) {
            text = placeholderText();
        }
        String currentText = textView.getText().toString();
        if (!AppLog.isEqual(text, currentText)) {
            textView.setText(text);
            rootView.requestLayout();
        }
        // The transparent background is applied even when the text did not change.
        if (isEmptyText(text)) {
            textView.setBackgroundColor(Colors.TRANSPARENT);
        }
    }

    /**
     * Compares against the default color of the current color state list; an invalid color is
     * replaced by defaultTextColor before it is applied.
     */
    public void setTextColor(int color) {
        int existingColor = textView.getTextColors().getDefaultColor();
        if (existingColor != color) {
            if (AppLog.isInvalidColor(color)) {
                color = defaultTextColor;
            }
            textView.setTextColor(color);
        }
    }

    private boolean isEmptyText(CharSequence text) {
        return AppLog.isEmpty(text) || " ".equals(text);
    }

    public void setTextAndColor(CharSequence text, int color) {
        setText(text);
        setTextColor(color);
    }

    /**
     * Empty or single-space text always gets a transparent background whatever color is passed,
     * matching setText.
     */
    public void updateBackground(int color) {
        String curText = textView.getText().toString();
        if (isEmptyText(curText)) {
            color = Colors.TRANSPARENT;
        }
        textView.setBackgroundColor(color);
    }

    public void setColors(int textColor, int bgColor) {
        setTextColor(textColor);
        updateBackground(bgColor);
    }

    public void setTextStyle(int style) {
        textView.setTypeface(null, style);
    }
}
