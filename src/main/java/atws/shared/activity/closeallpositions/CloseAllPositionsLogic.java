/*
 * Reads the form's views once in the constructor and builds a preview request from them on demand.
 * Both time rows follow the selected account: the constructor starts them from it and then applies
 * any saved times, and onResume re-shows the account name and hides both rows when that account
 * needs no manual time. getOrderTime and getCancelTime give the strings a caller can keep and
 * later pass back to the constructor. createOrderRequest checks the limit price before it reads
 * the times.
 */
package atws.shared.activity.closeallpositions;

import android.app.Activity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import account.Account;
import app.control.Control;
import atws.shared.R;
import atws.shared.activity.order.OrderCapabilities;
import atws.shared.activity.order.OrderRow;
import orders.request.OrderPreviewRequest;
import utils.AppLog;

/**
 * The close-all form: the account whose positions are closed (all of them, or those of the
 * contract the screen was opened for), market or limit orders with their limit price, and the
 * order and cancel times for accounts whose orders need them. It builds the preview request.
 */
public class CloseAllPositionsLogic implements OrderCapabilities {
    /** The contract ("conid@exchange") whose positions are closed; without it, every position. */
    public static final String CONIDEX_EXTRA = "atws.cap.conidex";

    /**
     * Kept for its intent, which carries the contract extra that createOrderRequest reads.
     */
    private final Activity m_activity;
    private final TextView m_account;
    private final RadioButton m_limit;
    private final TextView m_limitPrice;
    private final View m_orderTimeRow;
    private final View m_cancelTimeRow;
    private final CloseAllPositionsTimeControl m_orderTime;
    private final CloseAllPositionsTimeControl m_cancelTime;

    public CloseAllPositionsLogic(Activity activity, View root, String orderTime, String cancelTime) {
        m_activity = activity;
        m_account = (TextView) root.findViewById(R.id.cap_account);
        m_limit = (RadioButton) root.findViewById(R.id.cap_limit);
        m_limitPrice = (TextView) root.findViewById(R.id.cap_limit_price);
        // The price field is enabled only while limit is checked; the next line sets the starting
        // state, because the listener fires only on later changes.
        m_limit.setOnCheckedChangeListener((b, checked) -> m_limitPrice.setEnabled(checked));
        m_limitPrice.setEnabled(m_limit.isChecked());
        m_orderTimeRow = root.findViewById(R.id.cap_order_time);
        m_cancelTimeRow = root.findViewById(R.id.cap_order_cancel_time);
        ((TextView) m_orderTimeRow.findViewById(R.id.cap_row_label)).setText(R.string.MANUAL_ORDER_TIME);
        ((TextView) m_cancelTimeRow.findViewById(R.id.cap_row_label)).setText(R.string.MANUAL_CANCEL_TIME);
        // This form is the host, so each control's getTime asks isManualOrderTimeSupported about
        // the account selected at that moment; NO_OP because the times are read only when the
        // request is built.
        m_orderTime = new CloseAllPositionsTimeControl(this, activity, m_orderTimeRow, OrderRow.ValueListener.NO_OP);
        m_cancelTime = new CloseAllPositionsTimeControl(this, activity, m_cancelTimeRow, OrderRow.ValueListener.NO_OP);
        Account account = Control.getInstance().getSelectedAccount();
        m_orderTime.setAccount(account);
        m_cancelTime.setAccount(account);
        // Runs after setAccount, so a saved time replaces the current time the account gave;
        // without a saved string the control keeps that time.
        if (AppLog.isNotEmpty(orderTime)) {
            m_orderTime.restoreTime(orderTime);
        }
        if (AppLog.isNotEmpty(cancelTime)) {
            m_cancelTime.restoreTime(cancelTime);
        }
    }

    @Override
    public boolean isNewOrder() {
        return true;
    }

    @Override
    public boolean isManualOrderTimeSupported() {
        return Account.requiresManualTime(Control.getInstance().getSelectedAccount());
    }

    public String getOrderTime() {
        return m_orderTime.getSavedState();
    }

    public String getCancelTime() {
        return m_cancelTime.getSavedState();
    }

    public void onResume() {
        Account account = Control.getInstance().getSelectedAccount();
        m_account.setText(account != null ? account.getDisplayName() : "");
        // Visibility follows the account selected now, checked again on each resume.
        m_orderTimeRow.setVisibility(isManualOrderTimeSupported() ? View.VISIBLE : View.GONE);
        m_cancelTimeRow.setVisibility(isManualOrderTimeSupported() ? View.VISIBLE : View.GONE);
    }

    public void onPause() {
    }

    public void onStop() {
    }

    /** The preview request of the close-all orders; a limit order needs a positive limit price. */
    public OrderPreviewRequest createOrderRequest() throws NoLimitPriceException {
        // A null price means no limit; for example, text " 12.5 " gives 12.5, while "abc", "0" or
        // "-3" throw with the raw text.
        Double price = null;
        if (m_limit.isChecked()) {
            try {
                price = Double.valueOf(m_limitPrice.getText().toString().trim());
            } catch (NumberFormatException e) {
                throw new NoLimitPriceException(m_limitPrice.getText().toString());
            }
            if (price <= 0) {
                throw new NoLimitPriceException(m_limitPrice.getText().toString());
            }
        }
        // getTime gives 0 when the control holds no time or the account needs none, and 0 is
        // passed as null.
        long orderTime = m_orderTime.getTime();
        long cancelTime = m_cancelTime.getTime();
        // The selected account must not be null here, or getId throws NullPointerException.
        return OrderPreviewRequest.create(null, Control.getInstance().getSelectedAccount().getId(), null,
                m_activity.getIntent().getStringExtra(CONIDEX_EXTRA), price, null, null, "DAY", null,
                orderTime > 0 ? orderTime : null, cancelTime > 0 ? cancelTime : null);
    }
}
