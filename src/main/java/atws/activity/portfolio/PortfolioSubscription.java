package atws.activity.portfolio;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import account.Account;
import account.AccountListener;
import app.control.Control;
import atws.app.SubscriptionKeys;
import atws.shared.activity.base.BaseSubscription;
import callback.ResponseCallback;
import data.account.type.DataType;
import display.ValueDisplayMode;
import messages.FeatureUpdateMessage;
import messages.MessageBlock;
import messages.MessageParser;
import messages.fields.FieldKeys;

/**
 * Data side of the portfolio screens: the portfolio data, shared by the portfolio table and the
 * trade launchpad, filled from the selected account's positions and balances subscriptions (again for another
 * account). The table and the account data row redraw when the data changes.
 */
public class PortfolioSubscription extends BaseSubscription<Activity> {
    private final PortfolioData m_data;
    private Runnable m_redraw;
    private String m_requestId;
    private String m_valuesRequestId;
    /** The mode the rows were asked for in; when the data's mode changes, they are asked for again in the new one. */
    private ValueDisplayMode m_requestMode;
    private final AccountListener m_accountListener = account -> {
        postToUi(() -> getData().setAccountValues(new ArrayList<>()));
        resubscribe();
    };

    public PortfolioSubscription(SubscriptionKey key, PortfolioData data) {
        super(key);
        m_data = data != null ? data : new PortfolioData();
        m_data.addListener(() -> {
            if (m_requestId != null && m_data.getValueDisplayMode() != m_requestMode) {
                resubscribe();
            }
        });
        SubscriptionKeys.register(this);
    }

    public PortfolioData getData() {
        return m_data;
    }

    public boolean isLoading() {
        return m_data.isLoading();
    }

    public void setRedraw(Runnable redraw) {
        if (m_redraw != null) {
            m_data.removeListener(m_redraw);
        }
        m_redraw = redraw;
        if (redraw != null) {
            m_data.addListener(redraw);
        }
    }

    /**
     * The screen comes back: the positions are asked for again (an earlier request may have ended
     * with its connection) and the table redraws with them.
     */
    @Override
    protected void onActivityAttached(Activity activity) {
        resubscribe();
        if (m_redraw != null) {
            m_data.removeListener(m_redraw);
            m_data.addListener(m_redraw);
            m_redraw.run();
        }
    }

    @Override
    protected void onActivityDetached(Activity activity) {
        m_data.removeListener(m_redraw);
    }

    @Override
    protected void onDataStart() {
        Control control = Control.getInstance();
        control.addAccountListener(m_accountListener);
        Account account = control.getSelectedAccount();
        if (account == null) {
            return;
        }
        m_requestMode = m_data.getValueDisplayMode();
        m_requestId = control.requestPositions(account.getId(), m_requestMode == ValueDisplayMode.FX, new ResponseCallback() {
            @Override
            protected void onResponse(FeatureUpdateMessage message) {
                onPositions(MessageParser.parse(FieldKeys.CONID_EX.getKey(), message.getBody()));
            }
        });
        // the account's balances, of which the account data row shows its fields
        m_valuesRequestId = control.requestAccountValues(account.getId(), DataType.BALANCES.getName(), new ResponseCallback() {
            @Override
            protected void onResponse(FeatureUpdateMessage message) {
                final List<String[]> values = new ArrayList<>();
                for (MessageBlock line : MessageParser.parse(FieldKeys.NAME.getKey(), message.getBody())) {
                    values.add(new String[]{FieldKeys.NAME.get(line), FieldKeys.ITEM_VALUE.get(line)});
                }
                postToUi(() -> m_data.setAccountValues(values));
            }
        });
    }

    /** The positions came (a block each): they become the data's rows. */
    protected void onPositions(List<MessageBlock> positions) {
        final List<PortfolioRow> rows = new ArrayList<>();
        for (MessageBlock block : positions) {
            rows.add(PortfolioRow.create(block));
        }
        postToUi(() -> m_data.setRows(rows));
    }

    @Override
    protected void onDataStop() {
        Control.getInstance().removeAccountListener(m_accountListener);
        Control.getInstance().sendRawMessage(m_requestId);
        Control.getInstance().sendRawMessage(m_valuesRequestId);
        m_requestId = null;
        m_valuesRequestId = null;
    }
}
