package alert;

import java.util.Objects;

import account.Account;
import alerts.AlertCategory;
import messages.MessageBlock;
import messages.MessageConstants;
import messages.fields.FieldKeys;
import utils.ConditionList;

/**
 * An alert of the user: its id (null until the server has it), name, account, conditions, the email address it
 * notifies (or none) and its state. Alert requests carry the conditions as one text (encodeConditions).
 */
public class AlertSpec implements java.io.Serializable {

    /**
     * One condition of an alert: its kind (AlertCategory id), the contract (symbol, and "conid@exchange" once the
     * server has resolved it), the comparison and the value (e.g. "&gt;=" 101.5), and how it links to the next
     * condition (operator "a": and, "o": or).
     */
    /** A condition on an order (type ORDER): the contract (symbol@exchange), its underlying's type and which orders ("o"). */
    public static class Builder implements java.io.Serializable {
        private Integer m_type;
        private String m_symbol;
        private String m_underlyingCode;
        private String m_orderScope;

        public void setType(Integer type) {
            m_type = type;
        }

        public void setSymbol(String symbol) {
            m_symbol = symbol;
        }

        public void setUnderlyingCode(String code) {
            m_underlyingCode = code;
        }

        public void setOrderScope(String scope) {
            m_orderScope = scope;
        }

        public Integer getType() {
            return m_type;
        }

        public String getSymbol() {
            return m_symbol;
        }

        public String getUnderlyingCode() {
            return m_underlyingCode;
        }

        public String getOrderScope() {
            return m_orderScope;
        }
    }

    public static class AlertSpecBuilder implements java.io.Serializable {
        private final Integer m_type;
        private final String m_symbol;
        private final String m_conidEx;
        private final String m_comparison;
        private final String m_value;
        private String m_operator;

        public AlertSpecBuilder(Integer type, String symbol, String conidEx, String comparison, String value, String operator) {
            m_type = type;
            m_symbol = symbol;
            m_conidEx = conidEx;
            m_comparison = comparison;
            m_value = value;
            m_operator = operator;
        }

        public Integer getType() {
            return m_type;
        }

        public String getSymbol() {
            return m_symbol;
        }

        public String getComparison() {
            return m_comparison;
        }

        public String getValue() {
            return m_value;
        }

        public String getOperator() {
            return m_operator;
        }

        public void setOperator(String operator) {
            m_operator = operator;
        }

        /** E.g. "ALPHA >= 101.50". */
        public void appendDescription(StringBuffer sb) {
            sb.append(m_symbol).append(' ').append(m_comparison).append(' ').append(m_value);
        }

        String encode() {
            String f = MessageConstants.FIELD_SEPARATOR;
            return m_type + f + text(m_symbol) + f + text(m_conidEx) + f + text(m_comparison) + f + text(m_value) + f + text(m_operator);
        }

        static AlertSpecBuilder decode(String text) {
            String[] p = text.split(MessageConstants.FIELD_SEPARATOR, -1);
            return new AlertSpecBuilder(Integer.valueOf(p[0]), p[1], p[2].isEmpty() ? null : p[2], p[3], p[4], p[5]);
        }

        private static String text(String s) {
            return s == null ? "" : s;
        }

        AlertSpecBuilder copy() {
            return new AlertSpecBuilder(m_type, m_symbol, m_conidEx, m_comparison, m_value, m_operator);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof AlertSpecBuilder && encode().equals(((AlertSpecBuilder) o).encode());
        }

        @Override
        public int hashCode() {
            return encode().hashCode();
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            appendDescription(sb);
            return sb.toString();
        }
    }

    /** The condition "any trade in the account". */
    public static final AlertSpecBuilder TRADE_CONDITION_TEMPLATE = new AlertSpecBuilder(AlertCategory.TRADE.getId(), "*", null, "", "", "a");

    private final Long m_id;
    private final String m_name;
    private final String m_account;
    private final ConditionList m_conditions;
    private final String m_email;
    private final AlertStatus m_status;

    public AlertSpec(Long id, String name, String account, ConditionList conditions, String email, AlertStatus status) {
        m_id = id;
        m_name = name;
        m_account = account;
        m_conditions = conditions;
        m_email = email;
        m_status = status;
    }

    /** An alert emailing the address on each trade in the account. */
    @SuppressWarnings("unchecked")
    public static AlertSpec create(String email, Account account) {
        ConditionList conditions = new ConditionList();
        conditions.add(TRADE_CONDITION_TEMPLATE.copy());
        return new AlertSpec(null, "Trades " + account.getId(), account.getId(), conditions, email, null);
    }

    public Long getId() {
        return m_id;
    }

    public String getName() {
        return m_name;
    }

    public String getAccount() {
        return m_account;
    }

    public ConditionList getConditions() {
        return m_conditions;
    }

    public String getEmail() {
        return m_email;
    }

    public AlertStatus getStatus() {
        return m_status;
    }

    @SuppressWarnings("unchecked")
    public AlertSpec copy() {
        ConditionList conditions = new ConditionList();
        for (Object c : m_conditions) {
            conditions.add(((AlertSpecBuilder) c).copy());
        }
        return new AlertSpec(m_id, m_name, m_account, conditions, m_email, m_status);
    }

    /** The conditions as alert requests carry them. */
    public String encodeConditions() {
        StringBuilder sb = new StringBuilder();
        for (Object c : m_conditions) {
            sb.append(sb.length() > 0 ? MessageConstants.ENTRY_SEPARATOR : "").append(((AlertSpecBuilder) c).encode());
        }
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    public static ConditionList decodeConditions(String text) {
        ConditionList conditions = new ConditionList();
        for (String c : text == null || text.isEmpty() ? new String[0] : text.split(MessageConstants.ENTRY_SEPARATOR)) {
            conditions.add(AlertSpecBuilder.decode(c));
        }
        return conditions;
    }

    /**
     * An alert as the server lists it: ORDER_ID, NAME, ACCOUNT, the conditions in PARAMS, the email address in
     * ACTION, ORDER_ACTIVE, ORDER_STATUS and FLAGS (1 = may be activated, 2 = blocked).
     */
    public static AlertSpec fromBlock(MessageBlock b) {
        Integer flags = FieldKeys.FLAGS.get(b);
        AlertStatus status = new AlertStatus(FieldKeys.ORDER_ACTIVE.get(b), flags != null && (flags & 1) != 0,
                flags != null && (flags & 2) != 0, FieldKeys.ORDER_STATUS.get(b));
        return new AlertSpec(Long.valueOf(FieldKeys.ORDER_ID.get(b).trim()), FieldKeys.NAME.get(b), FieldKeys.ACCOUNT.get(b),
                decodeConditions(FieldKeys.PARAMS.get(b)), FieldKeys.ACTION.get(b), status);
    }

    @Override
    public String toString() {
        return "AlertSpec[" + m_id + " " + m_name + " " + m_conditions + " " + Objects.toString(m_status) + "]";
    }
}
