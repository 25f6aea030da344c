package atws.shared.ui;

import android.view.View;
import android.widget.TextView;

import app.control.OrderRecord;

import atws.shared.model.RecordUpdateListener;
import atws.shared.util.ViewUtils;

/**
 * A panel that shows the last price and the change of a record.
 */
public abstract class BaseQuotePanel implements RecordUpdateListener {
    private final View m_view;

    protected BaseQuotePanel(View view) {
        m_view = view;
    }

    public View getView() {
        return m_view;
    }

    protected abstract TextView getLastPrice();

    protected abstract TextView getChangePrice();

    protected abstract TextView getChangePercent();

    protected void bindRecord(OrderRecord rec, int position) {
        setText(getLastPrice(), ViewUtils.formatPrice(rec.getLastPrice(), rec.getPriceFormat()));
        setText(getChangePrice(), rec.getChange());
        setText(getChangePercent(), rec.getChangePercent());
    }

    /**
     * Shows a quote of the record: its last price and change (applyQuote), then what else the panel
     * shows of it (applyAdditionalData). The type tells what kind of quote it is.
     */
    public void applyQuoteData(OrderRecord quote, int quoteType) {
        applyQuote(quote, quoteType);
        applyAdditionalData(quote, quoteType);
    }

    protected void applyQuote(OrderRecord quote, int quoteType) {
        applyLastPrice(quote, quoteType);
        setChangeText(quote.getChange());
        setChangePercentText(quote.getChangePercent());
    }

    protected void applyLastPrice(OrderRecord quote, int quoteType) {
        setPriceText(ViewUtils.formatPrice(quote.getLastPrice(), quote.getPriceFormat()));
    }

    protected void applyAdditionalData(OrderRecord quote, int quoteType) {
    }

    protected void setPriceText(CharSequence text) {
        setText(getLastPrice(), text);
    }

    protected void setChangeText(CharSequence text) {
        setText(getChangePrice(), text);
    }

    protected void setChangePercentText(CharSequence text) {
        setText(getChangePercent(), text);
    }

    /** A message in the price's place (no quote to show); with keepChange the change stays. */
    protected void showPriceMessage(String message, boolean keepChange) {
        setPriceText(message);
        if (!keepChange) {
            setChangeText("");
            setChangePercentText("");
        }
    }

    private static void setText(TextView view, CharSequence text) {
        if (view != null) {
            view.setText(text == null ? "" : text);
        }
    }

    /**
     * Binds the record; to be called on the UI thread.
     */
    @Override
    public void updateFromRecord(OrderRecord record) {
        if (record != null) {
            bindRecord(record, -1);
        }
    }
}
