package atws.shared.activity.wheeleditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import app.control.OffsetValue;
import app.control.OrderRecord;
import app.control.PriceFormatter;

import atws.shared.activity.order.EditableParamItem;
import atws.shared.ui.component.PriceWheelMath;

/**
 * The price wheel of a price field: the prices around the current one, a tick apart; the chosen
 * one becomes the field's value.
 */
public class WheelEditorHelper {
    static final int STEPS = 10;

    private WheelEditorHelper() {
    }

    /**
     * @param offset       the price the wheel opens on
     * @param maxOffset    bounds the size of a step (see PriceWheelMath)
     * @param currentValue the price is the user's own (else a default one)
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Dialog create(Activity activity, PriceFormatter rules, OffsetValue offset, OffsetValue maxOffset, final EditableParamItem editor,
                                OrderRecord mode, Object container, View anchor, boolean currencyEnabled, Object order, boolean currentValue) {
        final Double max = maxOffset != null ? maxOffset.getValue() : null;
        final double start = offset != null ? offset.getValue() : 0;
        final OffsetValue[] values = new OffsetValue[2 * STEPS + 1];
        values[STEPS] = offset != null ? offset : PriceWheelMath.stepUp(start, rules, 0.0);
        for (int i = 1; i <= STEPS; i++) {
            values[STEPS + i] = PriceWheelMath.stepUp(values[STEPS + i - 1].getValue(), rules, max);
            values[STEPS - i] = PriceWheelMath.stepDown(values[STEPS - i + 1].getValue(), rules, max);
        }
        final String[] labels = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            labels[values.length - 1 - i] = values[i].toString();
        }
        return new AlertDialog.Builder(activity)
                .setSingleChoiceItems(labels, STEPS, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        editor.setValueAndNotify(values[values.length - 1 - which].getValue());
                        dialog.dismiss();
                    }
                })
                .create();
    }
}
