/*
 * Handles the reply to an estimated price request. When both the min and max price fields are
 * present, it passes them to the view. Otherwise it logs the reply's error text and routes it
 * through onError to the view's showError.
 */
package app.chart;

import utils.AppLog;

import command.MessageCommand;

import messages.FeatureUpdateMessage;
import messages.MessageBlock;
import messages.fields.FieldKeys;

public class EstimatedPriceRangeCommand extends MessageCommand {
    private final PriceRangeView listener;

    public EstimatedPriceRangeCommand(PriceRangeView view) {
        listener = view;
    }

    @Override
    protected void onMessage(FeatureUpdateMessage msg) {
        MessageBlock block = msg.getBlock();
        String min = FieldKeys.EST_MIN_PRICE.get(block);
        String max = FieldKeys.EST_MAX_PRICE.get(block);
        // Both values must be non-empty; a reply with only one of them counts as a failure.
        if (AppLog.isNotEmpty(min) && AppLog.isNotEmpty(max)) {
            listener.showRange(min, max);
        } else {
            String error = FieldKeys.ERROR_TEXT.getText(msg.getBlock());
            AppLog.warning("EstimatedPriceRangeCommand: no estMinPrice or estMaxPrice; error=" + error);
            onError(error);
        }
    }

    @Override
    protected void onError(String errorText) {
        listener.showError(errorText);
    }
}
