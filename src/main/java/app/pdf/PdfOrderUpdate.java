/*
 * Holds the analytics of a PDF order update, such as profit figures, ratios, price, quantity,
 * margin and delta, read from a message block. Later partial updates are layered on with merge. A
 * field stays null when the message lacks it, and when merging, null means that there is no new
 * value. The original block is kept so that a copy can be rebuilt from it.
 */
package app.pdf;

import messages.MessageBlock;
import messages.fields.FieldKeys;

public class PdfOrderUpdate extends PdfMessageBase {

    private final MessageBlock message;

    private Double expectedProfit;

    private Double sharpeRatio;

    private Double price;

    private Double probProfit;

    private Double maxReturn;

    private String strategy;

    private Integer quantity;

    private Double marginImpact;

    private Double delta;

    private Double returnRisk;

    public PdfOrderUpdate(MessageBlock message) {
        super(message);

        this.message = message;

        this.expectedProfit = FieldKeys.PDF_EXPECTED_PROFIT.get(message);
        this.sharpeRatio = FieldKeys.PDF_SHARPE_RATIO.get(message);
        this.price = FieldKeys.PDF_PRICE.get(message);
        this.probProfit = FieldKeys.PDF_PROB_PROFIT.get(message);
        this.maxReturn = FieldKeys.PDF_MAX_RETURN.get(message);
        this.strategy = FieldKeys.PDF_STRATEGY.get(message);
        this.quantity = FieldKeys.PDF_QUANTITY.get(message);
        this.marginImpact = FieldKeys.PDF_MARGIN_IMPACT.get(message);
        this.delta = FieldKeys.PDF_DELTA.get(message);
        this.returnRisk = FieldKeys.PDF_RETURN_RISK.get(message);
    }

    /**
     * Re-parses the source's original block, then merges the source's current values over it. A
     * field the source has set to null, for example after clearTransient, takes the parsed value
     * again.
     */
    public PdfOrderUpdate(PdfOrderUpdate pdfOrderUpdate) {
        this(pdfOrderUpdate.message);
        merge(pdfOrderUpdate);
    }

    /**
     * Only non-null values from other replace this object's values, so merge can add or change a
     * field but never clear one. For example, if other has only price 5.0, only price changes.
     */
    public void merge(PdfOrderUpdate other) {
        expectedProfit = (other.getExpectedProfit() == null) ? expectedProfit : other.getExpectedProfit();
        sharpeRatio = (other.getSharpeRatio() == null) ? sharpeRatio : other.getSharpeRatio();
        price = (other.getPrice() == null) ? price : other.getPrice();
        probProfit = (other.getProbProfit() == null) ? probProfit : other.getProbProfit();
        maxReturn = (other.getMaxReturn() == null) ? maxReturn : other.getMaxReturn();
        strategy = (other.getStrategy() == null) ? strategy : other.getStrategy();
        quantity = (other.getQuantity() == null) ? quantity : other.getQuantity();
        marginImpact = (other.getMarginImpact() == null) ? marginImpact : other.getMarginImpact();
        delta = (other.getDelta() == null) ? delta : other.getDelta();
        returnRisk = (other.getReturnRisk() == null) ? returnRisk : other.getReturnRisk();
    }

    /**
     * Clears delta, return/risk and strategy, so merging this object into another leaves those
     * three fields of the target unchanged.
     */
    public void clearTransient() {
        delta = null;
        returnRisk = null;
        strategy = null;
    }

    public Double getExpectedProfit() {
        return expectedProfit;
    }

    public Double getSharpeRatio() {
        return sharpeRatio;
    }

    public Double getPrice() {
        return price;
    }

    public Double getProbProfit() {
        return probProfit;
    }

    public Double getMaxReturn() {
        return maxReturn;
    }

    public String getStrategy() {
        return strategy;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public Double getMarginImpact() {
        return marginImpact;
    }

    public Double getDelta() {
        return delta;
    }

    public Double getReturnRisk() {
        return returnRisk;
    }
}
