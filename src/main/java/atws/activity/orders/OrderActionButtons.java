/*
 * Binds six action buttons from an inflated layout and lets callers set each button's state and
 * click handler. applyStates sets each button's visibility and activated flag. When any button
 * changed, relayoutButtons gives every button one common width: the widest one-line label if it
 * fits within maxWidth, otherwise the widest word on two lines. The activated flag also marks a
 * button as unavailable, and the wrapping click listener reads it to show a not-supported popup
 * instead of running the handler.
 */
package atws.activity.orders;

import android.annotation.SuppressLint;
import android.text.method.TransformationMethod;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import atws.app.R;

import java.util.Collection;
import java.util.EnumMap;
import java.util.StringTokenizer;

public class OrderActionButtons {

    /**
     * Width limit for a one-line label, fixed at construction; a label measured wider switches
     * every button to two lines.
     */
    final private int maxWidth;
    /**
     * The constructor puts an entry for every ActionButton here, so a lookup by button always
     * finds its key.
     */
    final private EnumMap<ActionButton, TextView> buttons;

    public enum ActionButton {
        EXIT_STRATEGY,
        MODIFY_ORDER,
        CANCEL_ORDER,
        CREATE_ALERT,
        DUPLICATE_ORDER,
        OPPOSITE_ORDER
    }

    public enum ButtonState {
        AVAILABLE(View.VISIBLE, false),
        /**
         * The second argument becomes the view's activated flag. Only UNAVAILABLE sets it, and
         * UnsupportedClickListener then shows a popup instead of calling the handler.
         */
        UNAVAILABLE(View.VISIBLE, true),
        HIDDEN(View.GONE, false);

        final private boolean xored;
        final private int visibility;

        private ButtonState(int visibility, boolean xored) {
            this.xored = xored;
            this.visibility = visibility;
        }

    }

    /**
     * The stub is inflated once here, and initialButtonWidth becomes maxWidth.
     */
    public OrderActionButtons(ViewStub stub, int initialButtonWidth) {
        stub.setLayoutResource(R.layout.post_trade_exp_order_actions);
        final View layout = stub.inflate();

        buttons = new EnumMap<>(ActionButton.class);
        buttons.put(ActionButton.EXIT_STRATEGY, (TextView) layout.findViewById(R.id.exit_strategy_btn));
        buttons.put(ActionButton.MODIFY_ORDER, (TextView) layout.findViewById(R.id.modify_order_button));
        buttons.put(ActionButton.CANCEL_ORDER, (TextView) layout.findViewById(R.id.cancel_btn));
        buttons.put(ActionButton.CREATE_ALERT, (TextView) layout.findViewById(R.id.create_aler_btn));
        buttons.put(ActionButton.DUPLICATE_ORDER, (TextView) layout.findViewById(R.id.duplicate_order_btn));
        buttons.put(ActionButton.OPPOSITE_ORDER, (TextView) layout.findViewById(R.id.opposite_order_btn));

        maxWidth = initialButtonWidth;
    }

    /**
     * Returns the widest visible label, measured after its transformation method (if any) with
     * left and right padding added. Returns -1 when every view is GONE. It stops as soon as a
     * width exceeds maxLine, because the caller only compares the result against that limit.
     */
    private int measureLongestLine(int maxLine, Iterable<TextView> views) {
        int maxMeasuredWidth = -1;
        for (TextView v: views) {
            if (v.getVisibility() == View.GONE) {
                continue;
            }

            TransformationMethod transformationMethod = v.getTransformationMethod();
            CharSequence text = transformationMethod == null ? v.getText() : transformationMethod.getTransformation(v.getText(), v);
            int measuredWidth = (int) v.getPaint().measureText(text.toString()) + v.getPaddingLeft() + v.getPaddingRight();

            maxMeasuredWidth = Math.max(maxMeasuredWidth, measuredWidth);

            // There is no reason to measure the rest of buttons,
            // because we already know that we need to change the layout.
            if (maxMeasuredWidth > maxLine) {
                break;
            }
        }

        return maxMeasuredWidth;
    }

    /**
     * Splits each visible label on whitespace and returns the widest single word plus padding;
     * this is the width used when labels wrap to two lines. Returns -1 when no visible view has a
     * word.
     */
    private int measureLongestWord(Iterable<TextView> views) {
        int maxMeasuredWidth = -1;
        for (TextView v: views) {
            if (v.getVisibility() == View.GONE) {
                continue;
            }

            TransformationMethod transformationMethod = v.getTransformationMethod();
            CharSequence text = transformationMethod == null ? v.getText() : transformationMethod.getTransformation(v.getText(), v);
            StringTokenizer words = new StringTokenizer(text.toString());

            while (words.hasMoreTokens()) {
                String word = words.nextToken();
                int measuredWidth = (int) v.getPaint().measureText(word) + v.getPaddingLeft() + v.getPaddingRight();

                maxMeasuredWidth = Math.max(maxMeasuredWidth, measuredWidth);
            }
        }

        return maxMeasuredWidth;
    }

    private void relayoutButtons() {
        Collection<TextView> views = buttons.values();

        int maxWidthToUse = measureLongestLine(maxWidth, views);
        int maxLinesToUse = 1;
        // Example: with maxWidth 200 and labels measuring 150 and 240, the result 240 passes the
        // limit. The widest word (say 130) is then used, and every button becomes 130 wide with
        // two lines.
        if (maxWidthToUse > maxWidth) {
            maxWidthToUse = measureLongestWord(views);
            maxLinesToUse = 2;
        }

        // Don't change layout if a button has no visible chars (eg. icons)
        if (maxWidthToUse < 0) {
            return;
        }

        // Every button, GONE ones included, gets the common width; only views whose width differs
        // are touched.
        for (TextView view: views) {
            if(view.getWidth() != maxWidthToUse) {
                view.setWidth(maxWidthToUse);
                view.setLines(maxLinesToUse);
            }
        }
    }

    /**
     * Applies the target state and returns true when the view's visibility or activated flag
     * differed from it; an unchanged button returns false.
     */
    private boolean applyState(ActionButton button, ButtonState buttonState) {
        boolean changed = false;

        View view = buttons.get(button);

        // The XOR is true when the current activated flag differs from the state's.
        if (view.getVisibility() != buttonState.visibility || view.isActivated() ^ buttonState.xored) {
            view.setVisibility(buttonState.visibility);
            view.setActivated(buttonState.xored);
            changed = true;
        }

        return changed;
    }

    /**
     * States are applied in iteration order, so a button listed twice ends with its last state.
     * The relayout runs once, and only when at least one button changed.
     */
    public void applyStates(Iterable<Pair<ActionButton, ButtonState>> buttonStateInfo) {
        boolean relayout = false;

        for (Pair<ActionButton, ButtonState> info: buttonStateInfo) {
            relayout |= applyState(info.first, info.second);
        }

        if (relayout) {
            relayoutButtons();
        }
    }

    public void setClickListener(ActionButton button, View.OnClickListener clickListener) {
        // The handler is wrapped, so while the button is activated (UNAVAILABLE) its clicks never
        // reach the handler.
        buttons.get(button).setOnClickListener(new UnsupportedClickListener(clickListener));
    }

    private static class UnsupportedClickListener implements View.OnClickListener {

        final private View.OnClickListener delegate;

        public UnsupportedClickListener(View.OnClickListener delegate) {
            this.delegate = delegate;
        }

        private void showUnsupportedPopup(View source) {
            // Popup styled with the theme's popup menu attribute; focusable so it takes focus
            // while it is shown.
            @SuppressLint("ResourceType") PopupWindow popup = new PopupWindow(source.getContext(), null, R.attr.popupMenuStyle);

            popup.setFocusable(true);

            TextView mTipsMessage = (TextView) LayoutInflater.from(source.getContext()).inflate(R.layout.hint_popup, null);
            mTipsMessage.setText(R.string.POSTTRADE_TOOLS_NOTSUPPORTED);

            popup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            popup.setContentView(mTipsMessage);
            popup.showAsDropDown(source);
        }

        @Override
        public void onClick(View v) {
            // Activated means applyState last set this button to UNAVAILABLE.
            if (v.isActivated()) {
                showUnsupportedPopup(v);
            } else {
                delegate.onClick(v);
            }
        }
    }

}
