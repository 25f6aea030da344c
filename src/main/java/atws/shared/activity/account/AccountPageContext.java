package atws.shared.activity.account;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import account.Account;
import account.AccountDataReply;
import account.AccountManager;
import app.control.Control;
import data.account.type.DataType;
import data.account.type.DataTypeSource;
import utils.SplitResult;

/**
 * What the pages of the account screen share: the data type shown, the accounts, the selected
 * account, and the last reply (its values, errors and time). Listeners hear of type switches and
 * new data.
 */
public class AccountPageContext implements DataTypeSource {
    private final List<Listener> m_listeners = new CopyOnWriteArrayList<>();
    private DataType m_dataType = DataType.VALUES[0];
    private final List<String[]> m_values = new ArrayList<>();
    private List<AccountDataReply.ErrorMessage> m_errorMessages = new ArrayList<>();
    private String m_timestamp;

    public void addListener(Listener listener) {
        if (listener != null && !m_listeners.contains(listener)) {
            m_listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        m_listeners.remove(listener);
    }

    public DataType getDataType() {
        return m_dataType;
    }

    public void setDataType(DataType dataType) {
        if (dataType != null && dataType != m_dataType) {
            m_dataType = dataType;
            for (Listener l : m_listeners) {
                l.onDataTypeChanged(dataType);
            }
        }
    }

    /**
     * Ids of the accounts the user may look at.
     */
    public SplitResult getAccounts() {
        List<String> ids = new ArrayList<>();
        for (Account account : AccountManager.getAccounts()) {
            ids.add(account.getId());
        }
        return new SplitResult(ids);
    }

    /** The account the app has chosen (Control's selected account, which the account chooser names). */
    public String getSelectedAccountId() {
        return Control.getInstance().getAccountId();
    }

    /** Another account's values are to be shown: it becomes the app's chosen account (the account screen's subscription hears it). */
    public void setSelectedAccountId(String accountId) {
        Control.getInstance().selectAccount(AccountManager.findAccount(accountId), true);
    }

    /**
     * Name/value lines of the selected account for the data type shown.
     */
    public List<String[]> getValues() {
        return m_values;
    }

    public List<AccountDataReply.ErrorMessage> getErrorMessages() {
        return m_errorMessages;
    }

    public String getTimestamp() {
        return m_timestamp;
    }

    /**
     * A reply arrived: its values replace the shown ones and listeners are told.
     */
    public void onData(List<String[]> values, AccountDataReply reply, String timestamp, boolean showAnimation) {
        m_values.clear();
        if (values != null) {
            m_values.addAll(values);
        }
        m_errorMessages = reply == null ? new ArrayList<AccountDataReply.ErrorMessage>() : reply.getErrorMessages();
        m_timestamp = timestamp;
        for (Listener l : m_listeners) {
            l.onDataUpdate(showAnimation);
        }
    }
}
