package atws.activity.fxconversion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import atws.shared.cache.BitmapCache;
import messages.FeatureUpdateMessage;
import messages.MessageBlock;
import messages.MessageParser;
import messages.fields.FieldKeys;

/**
 * The server's preview of closing currency balances ("CL" with PREVIEW_MODE): the order type and route (ORDER_TYPE,
 * ROUTE_TO), the currency they go to (UNIT), the estimated commission and total in it (COMMISSION, TOTAL_CASH_SIZE),
 * then one block per balance from ORDER_CURRENCY: its amount (AMOUNT) and what it becomes (NET_AMOUNT). A refused
 * preview is an invalid response.
 */
public class FxPreviewResponse {
    private final List<FxPreviewRow> m_rows = new ArrayList<>();
    private final String m_orderType;
    private final String m_routing;
    private final Values m_commission;
    private final Values m_total;

    public FxPreviewResponse(FeatureUpdateMessage message) {
        String to = FieldKeys.UNIT.get(message);
        m_orderType = FieldKeys.ORDER_TYPE.get(message);
        m_routing = FieldKeys.ROUTE_TO.get(message);
        m_commission = new Values(amount(FieldKeys.COMMISSION.get(message)), to);
        m_total = new Values(amount(FieldKeys.TOTAL_CASH_SIZE.get(message)), to);
        for (MessageBlock block : MessageParser.parse(FieldKeys.ORDER_CURRENCY.getKey(), message.getBody())) {
            m_rows.add(new FxPreviewRow(FieldKeys.ORDER_CURRENCY.get(block), FieldKeys.AMOUNT.get(block), to, amount(FieldKeys.NET_AMOUNT.get(block))));
        }
    }

    /** A refused preview. */
    FxPreviewResponse() {
        m_orderType = m_routing = null;
        m_commission = m_total = new Values(null, null);
    }

    private static String amount(Double value) {
        return value == null ? null : String.format(Locale.US, "%,.2f", value);
    }

    public boolean isValid() {
        return !m_rows.isEmpty();
    }

    public List<FxPreviewRow> getRows() {
        return m_rows;
    }

    public String getOrderType() {
        return m_orderType;
    }

    public String getRouting() {
        return m_routing;
    }

    public Values getCommission() {
        return m_commission;
    }

    public Values getTotal() {
        return m_total;
    }

    /** An amount and its currency. */
    public static class Values {
        private final String m_first;
        private final String m_second;

        Values(String first, String second) {
            m_first = first;
            m_second = second;
        }

        public String getFirstValue() {
            return m_first;
        }

        public String getSecondValue() {
            return m_second;
        }
    }

    /** One balance: the currency and amount closed, the currency and amount it becomes; their flags' files. */
    public static class FxPreviewRow {
        private final String m_fromCurrency;
        private final String m_fromAmount;
        private final String m_toCurrency;
        private final String m_toAmount;

        FxPreviewRow(String fromCurrency, String fromAmount, String toCurrency, String toAmount) {
            m_fromCurrency = fromCurrency;
            m_fromAmount = fromAmount;
            m_toCurrency = toCurrency;
            m_toAmount = toAmount;
        }

        public String getFromCurrency() {
            return m_fromCurrency;
        }

        public String getFromAmount() {
            return m_fromAmount;
        }

        public String getFromFlagUrl() {
            return BitmapCache.pngFileName(m_fromCurrency);
        }

        public String getToCurrency() {
            return m_toCurrency;
        }

        public String getToAmount() {
            return m_toAmount;
        }

        public String getToFlagUrl() {
            return BitmapCache.pngFileName(m_toCurrency);
        }
    }
}
