/*
 * Exposes an order's fields as loosely typed values for display and checks, through two
 * implementations. PresetOrderView describes a new order, taking values from an OrderConfig's
 * PresetRules and OrderPreset when presets are allowed, else from OrderPreset.fromPosition.
 * GuardedOrderView reads an existing OrderData, guards each order-backed getter with isValid, and
 * converts price codes through the config's offset table when a config is set. Both decide
 * isSatisfied through the shared static PresetOrderView.isEligible, which checks the order type
 * and the rules for a position.
 */
package app.orders;

import java.util.ArrayList;
import java.util.List;

import account.Account;
import account.AccountManager;
import account.AllocationSettings;
import account.OrderAllocation;
import app.control.Control;
import app.control.OffsetValue;
import core.OrderRules;
import orders.OrderType;
import text.Labels;
import utils.AppLog;

/**
 * Most getters return Object, so callers must handle null and runtime types that differ between
 * implementations.
 */
public interface OrderView {
    public Object getProfitTakerPrice();

    public Object getStopLossStopPrice();

    public Object getStopLossTypeCode();

    public Object getStopLossPrice();

    public Object getExitOrderType();

    public boolean isTriggered();

    public Object getProfitTakerLabel();

    public Object getStopLossLabel();

    public Object getTrailingValue();

    public Object getCancelFlag();

    public Integer getMaxAttempts();

    public Object getSideType();

    public Object getLimitValue();

    public Object isEnabled();

    public Object getValidationNote();

    public Object getStopExitType();

    public Object getSignalCode();

    public Object getPresetFlagText();

    public Object getExtraFields();

    public Object getTriggerIdList();

    public Object getSecondaryValue();

    public Object getLmtPriceOffset();

    public Object getAlternateLimit();

    public Object getProfitTakerFlag();

    public Object getStopLossFlag();

    Boolean getActiveFlag();

    /**
     * PresetOrderView returns the total unchanged, while GuardedOrderView adds a positive
     * cumulative fill to it.
     */
    public Double addOffset(Double total);

    public boolean isValid();

    public String getNameText();

    public String getCodeText();

    public String getDescriptionText();

    public Object getOrderAttribute();

    public Double getTotalSize();

    public Double getTotalCashSize();

    public boolean isSatisfied();

    public boolean isFilled();

    public boolean isActive();

    /** The order's status (Submitted, Filled, ...). */
    default String getStatus() {
        // Null when getOrderStatus is null, as it is in PresetOrderView; otherwise the status's
        // toString text.
        Object status = getOrderStatus();
        return status == null ? null : status.toString();
    }

    public Object getOrderText();

    public Object getIndicator();

    public Object getSourceText();

    public Object getLimitPrice();

    public Object getPercentChange();

    public Object getTrailingNext();

    public Object getOrderSpec();

    public String getRawText();

    public Object getDetailText();

    public Object getNumericValue();

    public Object getRateValue();

    public Object getPercentValue();

    public Object getBgColor();

    public Object getCumFill();

    public Object getOrderStatus();

    public Object getCountText();

    public Object getFieldText();

    public Object getTrailingAmount();

    public Object getTrailingAmountUnit();

    public Object getOrderStatusDescription();

    public Object getFgColor();

    public boolean isDefaultEnabled();

    public Object getOrderInfo();

    /** The id of the one who decided the trade. */
    public Object getDecisionMaker();

    /** The size with the fills so far ("100 (40 filled)"). */
    public Object getSizeAndFills();

    /** The price cap of a mid-price order. */
    public Object getPriceCap();

    /**
     * Describes a new order built from an OrderConfig. Many getters return fixed values or null,
     * and primary is non-null after construction on both branches, so its getters need no null
     * check.
     */
    public static class PresetOrderView implements OrderView {
        private final Double quantity;
        /**
         * The legs come only from a rules preset; otherwise both stay null, and the leg getters
         * give null or false.
         */
        private OrderPreset primary;
        private OrderPreset stopLeg;
        private OrderPreset profitLeg;
        private final Double price;
        /**
         * True only when the rules give no low price but do give a high price; that same test
         * picks which of the two prices seeds offsetPrice.
         */
        private final Boolean fromPreset;
        private boolean hasPresetLeg = false;
        /**
         * Set when the rules carry symbol text; a view with it set is never satisfied.
         */
        private final boolean hasSymbol;
        private final OrderTypeList entries;
        private String label = Labels.defaultLabel();
        /**
         * Shared by getAlternateLimit, getProfitTakerFlag and getStopLossFlag.
         */
        private boolean flagged;
        private final boolean isExit;
        private final Account source;

        /**
         * Every final field is assigned on both branches. On the defaults branch the isBuy char is
         * passed to fromPosition as the position.
         */
        public PresetOrderView(OrderConfig orderType, Double price, char isBuy, boolean isExit, Account source) {
            this.entries = orderType.getOrderTypes(true);
            this.isExit = isExit;
            this.source = source;
            PresetRules rules = orderType.getRules();
            // Presets are used only when the read-only state allows them and the config has rules.
            if (Control.getInstance().getReadOnlyState().isAllowOrderPresets() && rules != null) {
                Double offsetPrice;
                Double limit = rules.getLowPrice();
                Double trigger = rules.getHighPrice();
                fromPreset = AppLog.isNull(limit) && !AppLog.isNull(trigger) ? true : false;
                if (fromPreset) {
                    offsetPrice = trigger;
                } else {
                    offsetPrice = limit;
                }
                boolean loadOffset = rules.isUsesOffset();
                // The caller's price is kept only for an exit order with a non-null caller price
                // whose rules either do not use an offset or give no chosen rule price. E.g. an
                // exit priced 101.5 with usesOffset false keeps 101.5; with usesOffset true and a
                // rule price of 99 it takes 99.
                if (!isExit || (loadOffset && offsetPrice != null) || price == null) {
                    this.price = offsetPrice;
                } else {
                    this.price = price;
                }
                // offsetPrice is reused to pick the quantity: the rules' offset price, except for
                // an exit without offset, which takes the config's default quantity.
                if (isExit) {
                    if (loadOffset) {
                        offsetPrice = rules.getOffsetPrice();
                    } else {
                        offsetPrice = orderType.getDefaultQuantity();
                    }
                } else {
                    offsetPrice = rules.getOffsetPrice();
                }
                this.quantity = offsetPrice;
                // The same label serves both leg labels and getFieldText.
                this.label = rules.getKindHolder().getLabelHolder();
                // A null flag from the rules counts as false.
                this.flagged = AppLog.boolOr(rules.isFlagged(), false);
                OrderPreset preset = rules.getPreset();
                if (preset != null) {
                    this.primary = preset;
                    this.profitLeg = this.primary.getProfitTaker();
                    this.stopLeg = this.primary.getStopLoss();
                    this.hasPresetLeg = true;
                } else {
                    // An empty preset keeps primary non-null; its fields, order type included,
                    // stay null.
                    this.primary = new OrderPreset();
                }
                this.hasSymbol = AppLog.notEmpty(rules.getSymbolText());
            } else {
                // Defaults branch: there are no legs, so hasPresetLeg stays false, and a null
                // price falls back to the config's default price.
                this.primary = OrderPreset.fromPosition(orderType, isBuy);
                if (price == null) {
                    price = orderType.getDefaultPrice();
                }
                this.price = price;
                this.quantity = orderType.getDefaultQuantity();
                this.label = Labels.defaultLabel();
                this.flagged = false;
                this.fromPreset = Boolean.valueOf(false);
                this.hasSymbol = false;
            }
        }

        public Object getProfitTakerPrice() {
            return this.profitLeg != null ? this.profitLeg.getPrice() : null;
        }

        public Object getStopLossStopPrice() {
            return this.stopLeg != null ? this.stopLeg.getOffset() : null;
        }

        public Object getStopLossTypeCode() {
            // Without a stop loss leg the plain stop order type is described
            OrderType type = this.stopLeg != null ? this.stopLeg.getOrderType() : ExitOrderKind.STOP.getOrderType();
            // A leg without an order type gives null instead of a code.
            return type != null ? type.getCode() : null;
        }

        public Object getStopLossPrice() {
            return this.stopLeg != null ? this.stopLeg.getPrice() : null;
        }

        public Object getExitOrderType() {
            return null;
        }

        public boolean isTriggered() {
            return false;
        }

        public Object getProfitTakerLabel() {
            return this.label;
        }

        public Object getStopLossLabel() {
            return this.label;
        }

        public Object getTrailingValue() {
            // False when there is no profit-taker leg, else that leg's orthogonal flag;
            // getCancelFlag does the same for the stop-loss leg.
            return Boolean.valueOf(this.profitLeg != null && this.profitLeg.isOrthogonal());
        }

        public Object getCancelFlag() {
            return Boolean.valueOf(this.stopLeg != null && this.stopLeg.isOrthogonal());
        }

        public Integer getMaxAttempts() {
            return null;
        }

        public Object getSideType() {
            // Exit orders use PctChange; others take the source account's default allocation, null
            // when there is no account or no allocation settings.
            if (this.isExit) {
                return OrderAllocation.PctChange;
            }
            AllocationSettings settings = this.source != null ? this.source.getAllocationSettings() : null;
            return settings != null ? settings.getDefaultAllocation() : null;
        }

        public Object getLimitValue() {
            return this.isExit ? Double.valueOf(-100.0d) : null;
        }

        public Object isEnabled() {
            // The primary preset's ratio level, which is null for an empty preset.
            return this.primary.getRatioLevel();
        }

        public Boolean getActiveFlag() {
            return this.fromPreset;
        }

        public Object getValidationNote() {
            // Exit orders pass null to forType; others pass the profit leg's order type, or null
            // without that leg. getStopExitType does the same with the stop leg.
            return OrderTypeCodes.forType(this.isExit ? null : this.profitLeg != null ? this.profitLeg.getOrderType() : null);
        }

        public Object getStopExitType() {
            return OrderTypeCodes.forType(this.isExit ? null : this.stopLeg != null ? this.stopLeg.getOrderType() : null);
        }

        public Object getSignalCode() {
            return null;
        }

        public Object getPresetFlagText() {
            // Text form of whether the primary came from a rules preset, true even when that
            // preset has no legs.
            return Boolean.toString(this.hasPresetLeg);
        }

        public Object getExtraFields() {
            return null;
        }

        public Object getTriggerIdList() {
            return null;
        }

        public Object getSecondaryValue() {
            return null;
        }

        public Object getLmtPriceOffset() {
            return null;
        }

        public Object getAlternateLimit() {
            return Boolean.valueOf(this.flagged);
        }

        public Object getProfitTakerFlag() {
            return Boolean.valueOf(this.flagged);
        }

        public Object getStopLossFlag() {
            return Boolean.valueOf(this.flagged);
        }

        public Double addOffset(Double total) {
            return total;
        }

        public boolean isValid() {
            return true;
        }

        public String getNameText() {
            return null;
        }

        public String getCodeText() {
            return null;
        }

        public String getDescriptionText() {
            return null;
        }

        public Object getOrderAttribute() {
            return null;
        }

        public Double getTotalSize() {
            return null;
        }

        public Double getTotalCashSize() {
            return null;
        }

        public boolean isSatisfied() {
            // False when the rules carry symbol text, or when any leg exists, since a true first
            // argument makes isEligible return false. With no legs, the primary's order type must
            // pass isEligible for OrderRules.DEFAULT's default position. E.g. a preset with only a
            // stop leg is not satisfied.
            if (this.hasSymbol || !isEligible(!(this.profitLeg == null && this.stopLeg == null), getOrderSpec(), OrderRules.DEFAULT.getDefaultPosition())) {
                return false;
            }
            return true;
        }

        public boolean isFilled() {
            // Reports whether the config's order type list, fetched with true at construction, has
            // entries.
            return !this.entries.isEmpty();
        }

        public boolean isActive() {
            return false;
        }

        public Object getOrderText() {
            // Returns the Account given to the constructor, which may be null.
            return this.source;
        }

        public Object getIndicator() {
            return null;
        }

        public Object getSourceText() {
            // Carries the quantity chosen in the constructor.
            return this.quantity;
        }

        public Object getLimitPrice() {
            return this.primary.getPrice();
        }

        public Object getPercentChange() {
            return this.primary.getTrigger();
        }

        public Object getTrailingNext() {
            // A fixed 'c' for every preset view.
            return new Character('c');
        }

        public Object getOrderSpec() {
            return this.primary.getOrderType();
        }

        public String getRawText() {
            return null;
        }

        public Object getDetailText() {
            return this.primary.isOrthogonal();
        }

        public Object getNumericValue() {
            return this.price;
        }

        public Object getRateValue() {
            return this.primary.getLevel();
        }

        public Object getPercentValue() {
            return 0.0d;
        }

        public Object getBgColor() {
            return null;
        }

        public Object getCumFill() {
            return null;
        }

        public Object getOrderStatus() {
            return null;
        }

        public Object getCountText() {
            return this.primary.getOffset();
        }

        public Object getFieldText() {
            return this.label;
        }

        public Object getTrailingAmount() {
            return this.primary.getRatio();
        }

        public Object getTrailingAmountUnit() {
            return this.primary.getUnit();
        }

        public Object getOrderStatusDescription() {
            // Empty strings rather than null, here and in getFgColor.
            return "";
        }

        public Object getFgColor() {
            return "";
        }

        public boolean isDefaultEnabled() {
            return false;
        }

        public Object getOrderInfo() {
            return null;
        }

        public Object getDecisionMaker() {
            return null;
        }

        public Object getSizeAndFills() {
            return null;
        }

        public Object getPriceCap() {
            // Same value as getRateValue: the primary's level.
            return this.primary.getLevel();
        }

        /**
         * An OrderTypeHolder is unwrapped to its key and checked again. Any other non-null value is
         * converted to text and resolved as an order type key. Null ends up as
         * isOrderTypeKnown(null).
         */
        private static boolean matchesPreset(Object orderSpec) {
            if (orderSpec instanceof OrderTypeHolder) {
                return matchesPreset(((OrderTypeHolder) orderSpec).getKey());
            }
            if (orderSpec instanceof OrderType) {
                return isOrderTypeKnown((OrderType) orderSpec);
            }
            return isOrderTypeKnown(!AppLog.isNull(orderSpec) ? OrderType.fromName(AppLog.toText(orderSpec)) : null);
        }

        /**
         * DEFAULT and FALLBACK count as known here even when OrderType.isKnown rejects them.
         */
        private static boolean isOrderTypeKnown(OrderType type) {
            return OrderType.isKnown(type) || AppLog.isSame(OrderType.DEFAULT, type) || AppLog.isSame(OrderType.FALLBACK, type);
        }

        /**
         * A true override returns false at once. Otherwise the spec must resolve to a known type
         * and the rules for the position must not be blocked. GuardedOrderView passes false;
         * PresetOrderView passes true when it has a leg.
         */
        public static boolean isEligible(boolean useConfigOverride, Object orderSpec, char position) {
            boolean eligible = false;
            if (useConfigOverride) {
                return false;
            }
            if (matchesPreset(orderSpec) && !OrderRules.forPosition(position).isBlocked()) {
                eligible = true;
            }
            return eligible;
        }
    }

    /**
     * Reads an existing OrderData. Each order-backed getter checks isValid first, so a null order
     * or one without data yields null, false or the stated default. Price codes become doubles
     * through the config's offset table when a config is set and stay raw strings otherwise.
     */
    public static class GuardedOrderView implements OrderView {
        /**
         * Working-indicator value that makes isTriggered true.
         */
        private static char flagChar = 'Y';

        private final OrderData order;
        /**
         * May be null and can be replaced by setConfig, which changes how later price getters
         * convert codes and how getOrderSpec resolves keys.
         */
        private OrderConfig config;

        public GuardedOrderView(OrderData order, OrderConfig config) {
            this.order = order;
            this.config = config;
        }

        public void setConfig(OrderConfig config) {
            this.config = config;
        }

        public Object getProfitTakerPrice() {
            return null;
        }

        public Object getStopLossStopPrice() {
            return null;
        }

        public Object getStopLossTypeCode() {
            return null;
        }

        public Object getStopLossPrice() {
            return null;
        }

        public Object getExitOrderType() {
            return isValid() ? this.order.getOrderSubtype() : null;
        }

        public boolean isTriggered() {
            Character tif = isValid() ? this.order.getWorkingIndicator() : null;
            // False for an invalid order or a missing indicator.
            return tif != null && tif.charValue() == flagChar;
        }

        public Object getProfitTakerLabel() {
            return null;
        }

        public Object getStopLossLabel() {
            return null;
        }

        public Object getTrailingValue() {
            return null;
        }

        public Object getCancelFlag() {
            return null;
        }

        public Integer getMaxAttempts() {
            return isValid() ? this.order.getOrderKey() : null;
        }

        public Object getSideType() {
            return toSideType();
        }

        public Object getLimitValue() {
            return toLimitValue();
        }

        /** A trailing order's trigger price: the stop price its status carries. */
        public Object isEnabled() {
            return getCountText();
        }

        public Object getValidationNote() {
            return null;
        }

        public Object getStopExitType() {
            return null;
        }

        public Object getSignalCode() {
            return null;
        }

        public Object getPresetFlagText() {
            return null;
        }

        public Object getSecondaryValue() {
            return isValid() ? this.order.getEndTime() : null;
        }

        public Object getAlternateLimit() {
            return isValid() ? this.order.isUsePriceManagementAlgo() : null;
        }

        public Boolean getActiveFlag() {
            return isValid() ? Boolean.valueOf(this.order.isCashQuantity()) : null;
        }

        public Double addOffset(Double total) {
            // The cumulative fill is added only when it is above zero. E.g. a total of 100 with 40
            // filled gives 140; with 0 filled, no fill, or an invalid order, 100 comes back; a
            // null total stays null.
            if (total != null && isValid() && this.order.getCumFill() != null) {
                double b = this.order.getCumFill().doubleValue();
                if (b > 0.0d) {
                    return Double.valueOf(b + total.doubleValue());
                }
            }
            return total;
        }

        public boolean isValid() {
            return this.order != null && this.order.hasData();
        }

        public String getNameText() {
            return isValid() ? this.order.getOrderDescription() : null;
        }

        public String getCodeText() {
            return isValid() ? this.order.getOrderDescriptionWithContract() : null;
        }

        public String getDescriptionText() {
            return isValid() ? this.order.getSymbol2() : null;
        }

        public Object getOrderAttribute() {
            return isValid() ? this.order.getEditableFields() : null;
        }

        public boolean isSatisfied() {
            Character pos = toSignal();
            // The position comes from the order's side, falling back to OrderRules.DEFAULT's
            // default position. No override is passed, so only the spec and that position's rules
            // decide.
            return PresetOrderView.isEligible(false, getOrderSpec(), pos != null ? (char) pos : OrderRules.DEFAULT.getDefaultPosition());
        }

        public boolean isFilled() {
            // A null not-editable flag counts as editable, so a valid order is filled unless the
            // flag is true.
            return isValid() && (this.order.isNotEditable() == null || !this.order.isNotEditable().booleanValue());
        }

        public boolean isActive() {
            // A null cannot-cancel flag counts as false.
            return isValid() && AppLog.boolOr(this.order.isCannotCancel(), false);
        }

        public Object getOrderText() {
            String orderLabel = isValid() ? this.order.getAccount() : null;
            // An invalid order or an empty account id falls back to the selected account;
            // otherwise the account is looked up by its id.
            if (AppLog.isEmpty(orderLabel)) {
                return Control.getInstance().getSelectedAccount();
            }
            return AccountManager.findAccount(orderLabel);
        }

        public Object getIndicator() {
            return toSignal();
        }

        public Character toSignal() {
            return isValid() ? this.order.getSide() : null;
        }

        public Object getSourceText() {
            return isValid() ? this.order.getDisplay() : null;
        }

        public Object getLimitPrice() {
            String limitPrice = isValid() ? this.order.getLimitPrice() : null;
            // The result type varies: a Double with a config (null if the code is not in the
            // offset table), the raw String without one. getPercentChange and getCountText convert
            // the stop price the same way.
            return limitPrice == null ? null : this.config != null ? lookupValue(limitPrice) : limitPrice;
        }

        public Object getPercentChange() {
            String percentChange = isValid() ? this.order.getStopPrice() : null;
            return percentChange == null ? null : this.config != null ? lookupValue(percentChange) : percentChange;
        }

        public Object getTrailingNext() {
            return isValid() ? this.order.getOrderOrigin() : null;
        }

        public Object getOrderSpec() {
            String spec = isValid() ? this.order.getOrderType() : null;
            // A missing or empty key gives no spec. Keys unknown to the configuration are still
            // wrapped in an OrderTypeHolder, so eligibility can check them by key.
            if (AppLog.isEmpty(spec)) {
                return null;
            }
            if (this.config == null) {
                return new OrderTypeHolder(spec);
            }
            // Looks up in the list fetched with false, unlike the preset view, which uses the list
            // fetched with true.
            OrderTypeHolder t = this.config.getOrderTypes(false).lookup(spec);
            if (t == null) {
                return new OrderTypeHolder(spec);
            }
            return t;
        }

        public String getRawText() {
            return isValid() ? this.order.getOrderSubtype() : null;
        }

        public Object getDetailText() {
            return isValid() ? this.order.isOutsideRth() : null;
        }

        public Object getNumericValue() {
            Number size = isValid() ? this.order.getSize() : null;
            // The size is returned as a Double, null when it is absent or the order is invalid;
            // getTotalSize and getTotalCashSize do the same.
            return size != null ? Double.valueOf(size.doubleValue()) : null;
        }

        public Object getRateValue() {
            return isValid() ? this.order.getOffsetAmount() : null;
        }

        public Object getPercentValue() {
            Double offsetPercent = isValid() ? this.order.getOffsetPercent() : null;
            // Scales a fraction to percent, e.g. 0.025 becomes 2.5.
            return offsetPercent != null ? Double.valueOf(offsetPercent.doubleValue() * 100.0d) : null;
        }

        public Object getBgColor() {
            return isValid() ? this.order.getBgColor() : null;
        }

        public Object getCumFill() {
            return isValid() ? this.order.getCumFill() : null;
        }

        public Object getOrderStatus() {
            return isValid() ? this.order.getOrderStatus() : null;
        }

        public Object getCountText() {
            String stopPrice = isValid() ? this.order.getStopPrice() : null;
            // Same stop price as getPercentChange; isEnabled returns this value as well.
            return stopPrice == null ? null : this.config != null ? lookupValue(stopPrice) : stopPrice;
        }

        /** The order's time in force (what the post-trade screen and the order's parcel read here). */
        public Object getFieldText() {
            return isValid() ? this.order.getTimeInForce() : null;
        }

        public Object getTrailingAmount() {
            return isValid() ? this.order.getTrailingAmount() : null;
        }

        public Object getTrailingAmountUnit() {
            return isValid() ? this.order.getTrailingAmountUnit() : null;
        }

        public Object getOrderStatusDescription() {
            return isValid() ? this.order.getOrderStatusDescription() : null;
        }

        public Object getFgColor() {
            return isValid() ? this.order.getFgColor() : null;
        }

        public boolean isDefaultEnabled() {
            Boolean active = isValid() ? this.order.isOrderActive() : null;
            // Null counts as active, so an invalid order reports true.
            return active == null || active.booleanValue();
        }

        public Object getOrderInfo() {
            return isValid() ? this.order.getMuniComplianceStr() : null;
        }

        public Object getDecisionMaker() {
            return isValid() ? this.order.getDecisionMaker() : null;
        }

        public Object getSizeAndFills() {
            return isValid() ? this.order.getSizeAndFills() : null;
        }

        public Object getPriceCap() {
            // Same value as getLmtPriceOffset.
            return isValid() ? this.order.getLmtPriceOffset() : null;
        }

        public Object getLmtPriceOffset() {
            return isValid() ? this.order.getLmtPriceOffset() : null;
        }

        public Object getProfitTakerFlag() {
            return null;
        }

        public Object getStopLossFlag() {
            return null;
        }

        public Object getExtraFields() {
            return isValid() ? this.order.getExtraFields() : null;
        }

        public Object getTriggerIdList() {
            String text = isValid() ? this.order.getChildrenOrderIds() : null;
            // Ids are separated by the record separator character
            if (AppLog.notEmpty(text) && !AppLog.isSame(text, "\u001e")) {
                String[] ids = text.split("\u001e");
                if (ids.length > 0) {
                    List<Integer> list = new ArrayList<Integer>();
                    for (String id : ids) {
                        list.add(Integer.parseInt(id));
                    }
                    return list;
                }
            }
            return null;
        }

        public Double getTotalSize() {
            Number a = isValid() ? this.order.getTotalSize() : null;
            return a != null ? Double.valueOf(a.doubleValue()) : null;
        }

        public Double getTotalCashSize() {
            Number cashSize = isValid() ? this.order.getTotalCashSize() : null;
            return cashSize != null ? Double.valueOf(cashSize.doubleValue()) : null;
        }

        private Double lookupValue(String priceCode) {
            // Null without a config or when the code is not in the offset table.
            OffsetValue value = this.config != null ? this.config.getOffsetTable().lookupOffset(priceCode) : null;
            return value != null ? value.getValue() : null;
        }

        public OrderAllocation toSideType() {
            Character allocType = isValid() ? this.order.getAllocationMethod() : null;
            // The allocation method char is mapped through OrderAllocation.fromCode; a missing
            // char or an invalid order gives null.
            return allocType != null ? OrderAllocation.fromCode(allocType.charValue()) : null;
        }

        public Double toLimitValue() {
            // The allocation percentage as stored, without the scaling getPercentValue applies.
            return isValid() ? this.order.getAllocationPercentage() : null;
        }
    }
}
