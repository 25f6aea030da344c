package atws.activity.account;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import atws.shared.activity.account.AccountPageContext;
import atws.shared.activity.base.BaseSubscription;
import data.account.type.DataType;

/**
 * Data side of the account screen: the shared page context (data type, selected account, last
 * values) and the columns chosen for each data type. It binds the visible page's table when the
 * screen resumes.
 */
public class AccountSubscription extends BaseSubscription<AccountActivity> {
    private final AccountPageContext m_pageContext;
    private final Map<DataType, List<String>> m_columns = new HashMap<>();

    public AccountSubscription(SubscriptionKey key, AccountPageContext pageContext) {
        super(key);
        m_pageContext = pageContext != null ? pageContext : new AccountPageContext();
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
        activity.bindTable();
    }
}
