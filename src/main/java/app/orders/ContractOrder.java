package app.orders;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.control.PriceFormatter;
import messages.FeatureUpdateMessage;
import messages.fields.FieldKeys;
import utils.AppLog;

/**
 * The order rules of one contract: how its prices are written (the price rule), the price
 * increment that applies from each price level up, and the rule message for its order fields.
 * From the server's reply to an order rules request they also hold the order types and times in
 * force allowed, the default quantity and the user's preset (PresetRules).
 */
public class ContractOrder implements OrderConfig {
    private static final double DEFAULT_INCREMENT = 0.01;

    private final PriceFormatter m_priceRule;
    private final List<double[]> m_increments = new ArrayList<>();
    private OrderRulesHolder m_rulesHolder;
    private final OrderTypeList m_orderTypes = new OrderTypeList();
    private final List<String> m_tifs = new ArrayList<>();
    private Double m_defaultQuantity;
    private PresetRules m_presetRules;
    private trading.MuniInfo m_muniInfo;
    private final RuleFlags m_ruleFlags = new RuleFlags();
    private final List<String> m_legs = new ArrayList<>();
    private OrderAttachType m_requestType;
    private List<String> m_accounts;
    private orders.RulesWarning m_warning;
    private String m_currency;
    private int m_priceMagnifier = 1;

    /**
     * @param increments "fromPrice:increment" pairs separated by ';' (e.g. "0:0.01;1000:0.05"),
     *                   lowest price first; null or empty means 0.01 at every price
     */
    public ContractOrder(PriceFormatter priceRule, String increments) {
        m_priceRule = priceRule == null ? PriceFormatter.getDefault() : priceRule;
        if (increments != null) {
            for (String pair : increments.split(";")) {
                String[] parts = pair.split(":");
                if (parts.length == 2) {
                    try {
                        m_increments.add(new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())});
                    } catch (NumberFormatException e) {
                        // not a pair
                    }
                }
            }
        }
    }

    /**
     * The rules of a reply: PRECISION and PRICE_FORMAT make the price rule, FORMAT_OPTION the
     * increments, each ORDER_TYPE and TIF an allowed one, QUANTITY the default quantity,
     * JSON_PAYLOAD the user's preset, MESSAGE the rule message; a muni bond's MUNI_COMPLIANCE_STR its compliance data, with
     * MUNI_COMPLIANCE_HTML its prompt and, last, its comparable bonds, each from its CONIDEX on.
     */
    public ContractOrder(FeatureUpdateMessage reply) {
        this(PriceFormatter.create(reply.getBlock().getInteger(FieldKeys.PRECISION.getKey()) != null
                ? reply.getBlock().getInteger(FieldKeys.PRECISION.getKey()) : 2, FieldKeys.PRICE_FORMAT.get(reply)),
                FieldKeys.FORMAT_OPTION.get(reply));
        for (String t : reply.getBlock().getAll(FieldKeys.ORDER_TYPE.getKey())) {
            m_orderTypes.add(new OrderTypeHolder(t));
        }
        m_tifs.addAll(reply.getBlock().getAll(FieldKeys.TIF.getKey()));
        List<String> accounts = reply.getBlock().getAll(FieldKeys.ACCOUNT.getKey());
        m_accounts = accounts.isEmpty() ? null : accounts;
        String warning = FieldKeys.WARNING.get(reply);
        m_warning = AppLog.isNotEmpty(warning) ? new orders.RulesWarning(warning) : null;
        m_defaultQuantity = AppLog.parseDouble(FieldKeys.QUANTITY.get(reply));
        m_currency = FieldKeys.ORDER_CURRENCY.get(reply);
        Integer magnifier = FieldKeys.PRICE_MAGNIFIER.get(reply);
        m_priceMagnifier = magnifier != null ? magnifier : 1;
        String preset = FieldKeys.JSON_PAYLOAD.get(reply);
        if (AppLog.isNotEmpty(preset)) {
            try {
                m_presetRules = new PresetRules(new JSONObject(preset), m_priceRule);
            } catch (JSONException e) {
                AppLog.error("ContractOrder: bad preset " + preset, e);
            }
        }
        String muniCompliance = FieldKeys.MUNI_COMPLIANCE_STR.get(reply);
        m_muniInfo = AppLog.isNotEmpty(muniCompliance)
                ? new trading.MuniInfo(FieldKeys.MESSAGE.get(reply), FieldKeys.MUNI_COMPLIANCE_HTML.get(reply), muniCompliance,
                        messages.MessageParser.parse(FieldKeys.CONIDEX.getKey(), reply.getBody()))
                : null;
        m_rulesHolder = new OrderRulesHolder(FieldKeys.MESSAGE.get(reply), FieldKeys.NAME.get(reply),
                m_presetRules != null ? m_presetRules.getPreset() : null, FieldKeys.FID_LIST.get(reply) != null);
    }

    @Override
    public OrderTypeList getOrderTypes(boolean all) {
        return m_orderTypes;
    }

    /** The accounts the order may be for (ids), or null for any. */
    public List<String> getAccountTypes() {
        return m_accounts;
    }

    public orders.RulesWarning getWarning() {
        return m_warning;
    }

    /** The times in force allowed (server codes). */
    public List<String> getTifs() {
        return m_tifs;
    }

    @Override
    public PresetRules getRules() {
        return m_presetRules;
    }

    @Override
    public Double getDefaultQuantity() {
        return m_defaultQuantity;
    }

    @Override
    public Double getDefaultPrice() {
        return m_presetRules != null ? m_presetRules.getLowPrice() : null;
    }

    @Override
    public Double getDefaultLimitPrice() {
        return getDefaultPrice();
    }

    @Override
    public Double getDefaultStopPrice() {
        return m_presetRules != null ? m_presetRules.getHighPrice() : null;
    }

    @Override
    public PriceFormatter getOffsetTable() {
        return m_priceRule;
    }

    /** The rules are for an order of several legs (a combination's). */
    public boolean isMultiLeg() {
        return !m_legs.isEmpty();
    }

    /** Flags the order form sets on the rules: whether they are a combination's. */
    public RuleFlags getRuleFlags() {
        return m_ruleFlags;
    }

    public static class RuleFlags {
        private boolean m_flag;

        public boolean isFlag() {
            return m_flag;
        }

        public void setFlag(boolean flag) {
            m_flag = flag;
        }
    }

    /** A municipal bond's compliance message and comparable bonds; null for other contracts. */
    public trading.MuniInfo getMuniInfo() {
        return m_muniInfo;
    }

    /** What prices the contract allows. */
    public control.PriceLimits getPriceLimits() {
        return new control.PriceLimits(getPriceFormatter().isNegativeAllowed());
    }

    /** The default price of the rules in their format; null without one. */
    public String getPrice() {
        Double price = getDefaultPrice();
        return price == null ? null : format(price);
    }

    /** A quantity as an order summary shows it: the side, the amount (with the currency for a cash amount) and the price. */
    public static String formatQuantity(double quantity, boolean fractions, String price, contract.ContractInfo type,
                                        String currency, boolean cash, String side) {
        String amount = fractions ? utils.LocaleConfig.format(quantity) : utils.LocaleConfig.format((double) Math.round(quantity));
        StringBuilder text = new StringBuilder(side).append(' ').append(amount);
        if (cash && currency != null && !currency.isEmpty()) {
            text.append(' ').append(currency);
        }
        if (price != null && !price.isEmpty()) {
            text.append(" @ ").append(price);
        }
        return text.toString();
    }

    /** The order summary's quantity with the side as its code. */
    public static String formatQuantity(double quantity, boolean fractions, String price, contract.ContractInfo type,
                                        String currency, boolean cash, char side) {
        return formatQuantity(quantity, fractions, price, type, currency, cash, control.OrderSide.fromCode(side).getDisplayName());
    }

    /** How the rules name and write a quantity: the default label and format, no suffix. */
    public String getQuantityLabel() {
        return null;
    }

    public String getQuantityFormat() {
        return null;
    }

    public String getQuantitySuffix() {
        return "";
    }

    public PriceFormatter getPriceFormatter() {
        return m_priceRule;
    }

    /** The request these rules answered. */
    public OrderAttachType getAttachType() {
        return m_requestType;
    }

    public void setRequestType(OrderAttachType requestType) {
        m_requestType = requestType;
    }

    /** The rules come with a price rule: a price magnifier (the traded price is not the quoted one). */
    public boolean hasPriceRule() {
        return m_priceMagnifier != 1;
    }

    /** The currency the contract trades in. */
    public String tradingCurrency() {
        return m_currency;
    }

    /** The factor between the quoted and the traded price (1: none). */
    public int priceMagnifier() {
        return m_priceMagnifier;
    }

    /** A price moved to the contract's price increment (unchanged without rules or price). */
    public static Double adjustPrice(Double price, ContractOrder order) {
        if (price == null || order == null || AppLog.isInvalid(price)) {
            return price;
        }
        double inc = Double.parseDouble(order.formatIncrement(price));
        return inc > 0 ? Math.round(price / inc) * inc : price;
    }

    public PriceFormatter getPriceRule() {
        return m_priceRule;
    }

    public String format(double price) {
        return String.valueOf(m_priceRule.format(price));
    }

    /** The increment at this price, written by the price rule. */
    public String formatIncrement(double price) {
        double increment = DEFAULT_INCREMENT;
        for (double[] level : m_increments) {
            if (Math.abs(price) >= level[0] && level[1] > 0) {
                increment = level[1];
            }
        }
        return format(increment);
    }

    public OrderRulesHolder getRulesHolder() {
        return m_rulesHolder;
    }

    /** A price text read by the price rule. */
    public double toPrice(String text) {
        return m_priceRule.parse(text).getValue();
    }

    /** The quantity the contract is traded in multiples of; null when the rules name none. */
    public Double getLotSize() {
        return null;
    }

    public boolean isInvalidLotSize(double quantity) {
        Double lot = getLotSize();
        return lot != null && lot > 0 && Math.abs(quantity / lot - Math.rint(quantity / lot)) > 1e-9;
    }

    /** The most the account can buy of the contract; null when the rules name no limit. */
    public Integer availableInvestment() {
        return null;
    }

}
