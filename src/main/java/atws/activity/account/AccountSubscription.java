package atws.activity.account;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import account.AccountListener;
import app.control.Control;
import atws.shared.activity.account.AccountPageContext;
import atws.shared.activity.base.BaseSubscription;
import callback.ResponseCallback;
import data.account.type.DataType;
import data.account.type.DataTypeSource;
import messages.FeatureUpdateMessage;
import messages.MessageBlock;
import messages.MessageParser;
import messages.fields.FieldKeys;

/**
 * Data side of the account screen: the shared page context (data type, selected account, last
 * values) and the columns chosen for each data type. It subscribes to the values of the selected
 * account and data type (again when either changes, or another account is chosen), hands them to the page context and binds the
 * visible page's table when the screen resumes and when values come.
 */
public class AccountSubscription extends BaseSubscription<AccountActivity> implements DataTypeSource.Listener {
    private final AccountPageContext m_pageContext;
    private final Map<DataType, List<String>> m_columns = new HashMap<>();
    private String m_requestId;
    /** The account the app chose (in any account chooser) is the one shown: its values are asked for. */
    private final AccountListener m_accountListener = account -> onDataTypeChanged(getPageContext().getDataType());

    public AccountSubscription(SubscriptionKey key, AccountPageContext pageContext) {
        super(key);
        m_pageContext = pageContext != null ? pageContext : new AccountPageContext();
        m_pageContext.addListener(this);
    }

    public AccountPageContext getPageContext() {
        return m_pageContext;
    }

    public void setDataType(DataType dataType) {
        m_pageContext.setDataType(dataType);
    }

    public List<String> getColumns(DataType dataType) {
        return m_columns.get(dataType);
    }

    public void saveColumns(List<String> columns) {
        m_columns.put(m_pageContext.getDataType(), columns == null ? null : new ArrayList<>(columns));
    }

    @Override
    protected void onActivityAttached(AccountActivity activity) {
        // the values are asked for again: an earlier request may have ended with its connection
        resubscribe();
        activity.bindTable();
    }

    @Override
    protected void onDataStart() {
        Control.getInstance().addAccountListener(m_accountListener);
        String account = m_pageContext.getSelectedAccountId();
        if (account == null) {
            return;
        }
        m_requestId = Control.getInstance().requestAccountValues(account, m_pageContext.getDataType().getName(), new ResponseCallback() {
            @Override
            protected void onResponse(FeatureUpdateMessage message) {
                final List<String[]> values = new ArrayList<>();
                for (MessageBlock line : MessageParser.parse(FieldKeys.NAME.getKey(), message.getBody())) {
                    values.add(new String[]{FieldKeys.NAME.get(line), FieldKeys.ITEM_VALUE.get(line)});
                }
                postToUi(() -> {
                    m_pageContext.onData(values, null, null, false);
                    AccountActivity activity = getActivity();
                    if (activity != null) {
                        activity.bindTable();
                    }
                });
            }
        });
    }

    @Override
    protected void onDataStop() {
        Control.getInstance().removeAccountListener(m_accountListener);
        Control.getInstance().sendRawMessage(m_requestId);
        m_requestId = null;
    }

    @Override
    public void onDataTypeChanged(DataType dataType) {
        if (isSubscribed()) {
            resubscribe();
        }
    }

    @Override
    public void onDataUpdate(boolean showAnimation) {
    }
}
