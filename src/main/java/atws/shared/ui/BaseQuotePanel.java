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
