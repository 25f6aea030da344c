/*
 * Sends an order preview request with code q and turns its reply into an OrderPreviewResponse. The
 * response holds either what-if currency impact data, or amount, equity, margin, maintenance and
 * position lists, or a cash account list, plus position details, comments, warnings and errors.
 * The request carries a quote level chosen from the connection state, waits up to 30 seconds for a
 * reply, and handles reply lines the default way; CurrencyImpact and ImpactData parse the impact
 * JSON, and PreviewWarning parses each warning item.
 */
package orders.preview;

import utils.AppLog;
import com.connection.util.TextUtil;

import app.control.Control;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import messages.FeatureUpdateMessage;
import messages.MessageBlock;
import messages.MessageParser;
import messages.fields.FieldKeys;

import app.orders.OrderRequestBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderPreview extends OrderRequestBase {

    public OrderPreview() {
        super("q");

        addStandardTags();
        add(FieldKeys.QUOTE_LEVEL.create(getQuoteLevel()));
    }

    @Override
    public String processLine(String featureLine) {
        return defaultProcessLine(featureLine);
    }

    /**
     * The quote level is 3 when the read-only state reports a secure connection and 1 otherwise.
     * It is read once per request, when the constructor runs.
     */
    private static int getQuoteLevel() {
        return Control.getInstance().getReadOnlyState().doSecureConnect() ? 3 : 1;
    }

    @Override
    public boolean expectsReply() {
        return true;
    }

    @Override
    public long timeoutMillis() {
        return 30000L;
    }

    /**
     * One currency's balance now and after the trade, read from a JSON object. The after-trade
     * value may be a single figure, a min/max range, or both.
     */
    public static class CurrencyImpact {

        private String currency;

        private Double current;

        private Double afterTrade;

        private Double afterTradeMin;

        private Double afterTradeMax;

        public String getCurrency() {
            return currency;
        }

        public Double getCurrent() {
            return current;
        }

        public Double getAfterTrade() {
            return afterTrade;
        }

        public Double getAfterTradeMin() {
            return afterTradeMin;
        }

        public Double getAfterTradeMax() {
            return afterTradeMax;
        }

        /**
         * A NaN bound counts as absent, just like null. formatRange needs both bounds, so check
         * this first.
         */
        public boolean hasValidRange() {
            return isPresent(afterTradeMin) && isPresent(afterTradeMax);
        }

        public String formatRange(NumberFormat format) {
            String min = format.format(afterTradeMin);
            String max = format.format(afterTradeMax);

            // Equal formatted bounds collapse to one figure; for example, 1000.2 and 1000.4 under
            // a no-decimal format both round to 1000. Otherwise min and max are joined by a tilde
            // and a non-breaking space, which keeps max on the same line as the tilde.
            return AppLog.equal(min, max) ? min : min + " ~\u00a0" + max;
        }

        /**
         * currency and current are required and throw when missing. The three after-trade values
         * use optDouble, which yields NaN instead of throwing, so isPresent is needed to test
         * them.
         */
        CurrencyImpact(JSONObject json) throws JSONException {
            currency = json.getString("currency");
            current = json.getDouble("current");
            afterTrade = json.optDouble("after_trade");
            afterTradeMin = json.optDouble("after_trade_min");
            afterTradeMax = json.optDouble("after_trade_max");
        }

        /**
         * Valid means a non-null object with a non-empty currency, a current value, and either an
         * after-trade figure or both range bounds.
         */
        public static boolean isValid(CurrencyImpact fundsImpact1) {
            return fundsImpact1 != null && AppLog.isNotEmpty(fundsImpact1.getCurrency()) && fundsImpact1.getCurrent() != null
                    && (isPresent(fundsImpact1.getAfterTrade()) || (isPresent(fundsImpact1.getAfterTradeMin()) && isPresent(fundsImpact1.getAfterTradeMax())));
        }

        /**
         * Treats NaN as absent because optDouble returns NaN for missing keys.
         */
        public static boolean isPresent(Double value) {
            return value != null && !value.isNaN();
        }
    }

    /**
     * Impact data for exactly two currencies taken from a currencies array. With any other count,
     * both stay null and a warning is logged.
     */
    public static class ImpactData {

        private CurrencyImpact first;
        private CurrencyImpact second;

        public CurrencyImpact getFirst() {
            return first;
        }

        public CurrencyImpact getSecond() {
            return second;
        }

        ImpactData(String impactMessage) {
            // A parse error is logged instead of thrown, so first may be set while second stays
            // null.
            try {
                JSONArray jArr = new JSONObject(impactMessage).getJSONArray("currencies");
                if (jArr.length() == 2) {

                    JSONObject jsonObject1 = jArr.getJSONObject(0);
                    first = new CurrencyImpact(jsonObject1);

                    JSONObject jsonObject2 = jArr.getJSONObject(1);
                    second = new CurrencyImpact(jsonObject2);

                } else {
                    AppLog.warning("Malformed Impact json. Should be 2 currencies. json=" + impactMessage);
                }
            } catch (JSONException | NumberFormatException e) {
                AppLog.error("Could not parse OrderPreviewMessageResponse impact data", e);
            }
        }


        /**
         * Null-safe. It is true only when both currencies pass CurrencyImpact.isValid, so a partly
         * parsed object is rejected.
         */
        public static boolean isValid(OrderPreview.ImpactData impactData) {
            return impactData != null && CurrencyImpact.isValid(impactData.getFirst()) && CurrencyImpact.isValid(impactData.getSecond());
        }
    }

    /**
     * Parsed reply of an order preview. Its lists start empty and are filled only by the
     * constructor here. impact and accountList stay null unless their branch runs.
     */
    public static class OrderPreviewResponse {

        private final List<String> amount = new ArrayList<>();
        private final List<String> equity = new ArrayList<>();
        private final List<String> margin = new ArrayList<>();
        private final List<String> maintenance = new ArrayList<>();
        private final List<String> position = new ArrayList<>();
        private final List<PreviewWarning> warnings = new ArrayList<>();
        private final List<String> comments = new ArrayList<>();
        private final List<String> errors = new ArrayList<>();

        private final List<String> positionNames = new ArrayList<>();
        private final List<String> positionSymbols = new ArrayList<>();
        private final List<String> positionExpiries = new ArrayList<>();

        private ImpactData impact;

        private final boolean ok;
        private CashAccountList accountList;

        /**
         * An empty failed response: ok is false and every list is empty.
         */
        public OrderPreviewResponse() {
            ok = false;
        }


        public CashAccountList getAccountList() {
            return accountList;
        }

        public List<String> getAmount() {
            return amount;
        }

        public List<String> getEquity() {
            return equity;
        }

        public List<String> getMargin() {
            return margin;
        }

        public List<String> getMaintenance() {
            return maintenance;
        }

        public List<String> getPosition() {
            return position;
        }

        public List<String> getErrors() {
            return errors;
        }

        public List<PreviewWarning> getWarnings() {
            return warnings;
        }

        public boolean isOk() {
            return ok;
        }

        public ImpactData getImpact() {
            return impact;
        }

        public List<String> getPositionNames() {
            return positionNames;
        }

        public List<String> getPositionSymbols() {
            return positionSymbols;
        }

        public List<String> getPositionExpiries() {
            return positionExpiries;
        }

        public OrderPreviewResponse(FeatureUpdateMessage message) {

            MessageBlock block = message.getBlock();

            // ok decides whether any result data is read; comments, warnings and errors are read
            // further down either way.
            ok = FieldKeys.SUCCESS.get(block);
            if (ok) {
                String jsonText = FieldKeys.PREVIEW_JSON.get(block);

                String modeText = FieldKeys.PREVIEW_MODE.get(block);
                // A non-empty preview mode selects the impact form. In that form the JSON holds
                // currency impact data, and amount, equity and the other lists stay empty.
                if (AppLog.isNotEmpty(modeText)) {

                    if (AppLog.isNotEmpty(jsonText)) {
                        impact = new ImpactData(jsonText);
                    }
                } else {

                    // Each of these fields arrives as one ';'-separated text and is split into
                    // list entries.
                    String amountText = FieldKeys.AMOUNT.get(block);
                    if (AppLog.isNotEmpty(amountText))
                        amount.addAll(TextUtil.split(amountText, ";"));

                    // Without a mode, JSON present means a cash account reply, so equity, margin,
                    // maintenance and position are not read; amount is read in both cases.
                    if (AppLog.isNotEmpty(jsonText)) {
                        accountList = new CashAccountList(jsonText);
                    } else {
                        String equityText = FieldKeys.EQUITY.get(block);
                        if (AppLog.isNotEmpty(equityText))
                            equity.addAll(TextUtil.split(equityText, ";"));

                        String marginText = FieldKeys.MARGIN.get(block);
                        if (AppLog.isNotEmpty(marginText))
                            margin.addAll(TextUtil.split(marginText, ";"));

                        String maintenanceText = FieldKeys.MAINTENANCE.get(block);
                        if (AppLog.isNotEmpty(maintenanceText))
                            maintenance.addAll(TextUtil.split(maintenanceText, ";"));

                        String posText = FieldKeys.POSITION.get(block);
                        if (AppLog.isNotEmpty(posText))
                            position.addAll(TextUtil.split(posText, ";"));
                    }
                }

                // name, symbol and expiry of each position block
                List<MessageBlock> blocks = MessageParser.parse(FieldKeys.POSITION_NAME.getKey(), message.getBody());
                // Each of the three lists skips empty values on its own, so the lists can differ
                // in length, and an index need not point to the same position in all three.
                for (int i = 0, size = blocks.size(); i < size; i++) {
                    MessageBlock messageBlock = blocks.get(i);

                    String name = FieldKeys.POSITION_NAME.get(messageBlock);
                    if (AppLog.isNotEmpty(name)) {
                        positionNames.add(name);
                    }

                    String symbol = FieldKeys.POSITION_SYMBOL.get(messageBlock);
                    if (AppLog.isNotEmpty(symbol)) {
                        positionSymbols.add(symbol);
                    }

                    String expiry = FieldKeys.POSITION_EXPIRY.get(messageBlock);
                    if (AppLog.isNotEmpty(expiry)) {
                        positionExpiries.add(expiry);
                    }
                }
            }

            // This runs whether or not ok is set, so a failed preview still reports its comments,
            // warnings and errors.
            MessageBlock textBlock = MessageParser.parseBlock(message.getBody());
            if (!textBlock.isEmpty()) {
                for (String item : textBlock.getAll(FieldKeys.COMMENT.getKey())) {
                    if (AppLog.isNotEmpty(item)) {
                        comments.add(item);
                    }
                }
                // A warning item that PreviewWarning rejects is logged and skipped, and the other
                // warnings are kept.
                for (String item : textBlock.getAll(FieldKeys.WARNING.getKey())) {
                    if (AppLog.isNotEmpty(item)) {
                        try {
                            warnings.add(new PreviewWarning(item));
                        } catch (IllegalArgumentException e) {
                            AppLog.warning("Malformed warning in tag '7035', no message text: " + item);
                        }
                    }
                }
                for (String item : textBlock.getAll(FieldKeys.ERROR.getKey())) {
                    if (AppLog.isNotEmpty(item)) {
                        errors.add(item);
                    }
                }
            }

        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // Impact data, the account list and position details are left out. Position, comments,
            // warnings and errors appear only when non-empty, and the text ends with a separator.
            sb.append("Order Preview Response(").append(ok ? "OK" : "Failed").append(") ");
            sb.append("Amount=").append(amount).append(", ");
            sb.append("Equity=").append(equity).append(", ");
            sb.append("Margin=").append(margin).append(", ");
            sb.append("Maintenance=").append(maintenance).append(", ");
            if (!position.isEmpty()) {
                sb.append("Position=").append(position).append(", ");
            }
            if (!comments.isEmpty()) {
                sb.append("Comments=").append(comments).append(", ");
            }
            if (!warnings.isEmpty()) {
                sb.append("Warnings=").append(warnings).append(", ");
            }
            if (!errors.isEmpty()) {
                sb.append("Errors=").append(errors).append(", ");
            }

            return sb.toString();
        }

    }

    /**
     * One warning item naming a symbol, optionally prefixed by an exchange as EXCH/SYM.
     */
    public static class PreviewWarning {

        private String symbol;

        private String exchange;

        public String getSymbol() {
            return symbol;
        }

        /**
         * Throws IllegalArgumentException when the text ends with '/', has more than one '/', or
         * leaves an empty symbol. For example, X/ABC sets both exchange and symbol, while ABC sets
         * only the symbol.
         */
        public PreviewWarning(String warning) {
            if (warning.endsWith("/")) {
                throw new IllegalArgumentException();
            }

            String[] elements = warning.split("/");
            if (elements.length == 1) {
                symbol = warning;
            } else if (elements.length == 2) {
                exchange = elements[0];
                symbol = elements[1];
            }

            if (AppLog.isEmpty(symbol)) {
                throw new IllegalArgumentException();
            }
        }
    }
}
