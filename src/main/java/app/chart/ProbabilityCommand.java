/*
 * Parses a probability reply into PriceProbability objects and passes the list to the listener, or
 * reports an error when the reply holds no blocks but has error text. Transport errors arriving
 * through onError also go to showError.
 */
package app.chart;

import utils.AppLog;
import util.MessageBlocks;

import command.MessageCommand;

import messages.FeatureUpdateMessage;
import messages.MessageBlock;
import messages.MessageParser;
import messages.fields.FieldKeys;

import java.util.ArrayList;
import java.util.List;

public class ProbabilityCommand extends MessageCommand {

    private static final int[] messageIds = new int[]{
            FieldKeys.PROBABILITY.getKey()
    };

    private final ProbabilityListener listener;

    public ProbabilityCommand(ProbabilityListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMessage(FeatureUpdateMessage msg) {
        // Splits the body into blocks keyed by the probability field id.
        MessageBlocks blocks = MessageParser.parse(messageIds, msg.getBody());
        List<PriceProbability> list = new ArrayList<PriceProbability>(blocks.size());
        for (MessageBlock block : blocks) {
            try {
                list.add(new PriceProbability(block));
            } catch (NumberFormatException e) {
                AppLog.error("Error parsing price probability:" + e, e);
                // Adding null keeps one list element per block, so listeners must accept null
                // entries.
                list.add(null);
            }
        }
        String error = FieldKeys.ERROR_TEXT.getText(msg.getBlock());
        // The error is shown only when no blocks came back. If any block arrived, even one that
        // failed to parse, the list is shown and the error text is ignored.
        if (list.isEmpty() && AppLog.isNotEmpty(error)) {
            listener.showError(error);
        } else {
            listener.showProbabilities(list);
        }
    }

    @Override
    protected void onError(String errorText) {
        listener.showError(errorText);
    }

}
