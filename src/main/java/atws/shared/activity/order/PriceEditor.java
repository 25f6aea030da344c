/*
 * Base editor for price fields whose value is a Double. While no ContractOrder price source is
 * set, text is parsed with Double.parseDouble and shown with toString. Once a source is set, its
 * price rules convert between text and offsets. Stepping and the wheel dropdown start from the
 * current price, or from a default derived from the form's default mode record when the price is
 * zero or unlimited. Subclasses tune behaviour through the hooks isZeroHidden, isRoundingEnabled,
 * isCurrencyEnabled and hasAdditionalButtons.
 */
package atws.shared.activity.order;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import app.control.OffsetValue;
import app.control.OrderRecord;
import app.control.PriceFormatter;
import app.orders.ContractOrder;
import utils.AppLog;
import utils.CryptoUtils;
import atws.shared.activity.wheeleditor.WheelEditorHelper;
import atws.shared.ui.component.PriceWheelMath;
import atws.shared.util.ViewUtils;

public abstract class PriceEditor extends EditableParamItem {
	/**
	 * Stays null until setPriceSource is called; while it is null, getPriceRules returns null and
	 * the plain Double parse and format paths are used.
	 */
	private ContractOrder priceSource;
	
	private final OrderEntryForm form;
	
	@Override
	protected Object parseValue(String val) {
		return parseInput(val);
	}
	
	@Override
	protected String formatValue(Object val) {
		return formatPrice((Double)val);
	}
	
	@Override
	public Object readValue() {
		return getPrice();
	}
	
	@Override
	public boolean isValid(Object val) {
		return validate((Double)val);
	}
	
	/**
	 * Rebinds the editor's input format to the new source's rules. This step is skipped when the
	 * editor view does not exist yet.
	 */
	void setPriceSource(ContractOrder priceSource) {
		this.priceSource = priceSource;
		if (getEditor() != null) {
			ViewUtils.bindFormat(getEditor(), getPriceRules());
		}
	}
	
	/**
	 * Runs the main constructor, then sets the label text only if the view found under labelRowId
	 * is a TextView; otherwise the label is left as it is.
	 */
	public PriceEditor(OrderEntryDataHolder order, OrderEntryForm parentActivity, ArrayList<Double> valuesToCycle, View mainContentView, int labelTextViewToWrapId, int valueControlId, ValueListener valueListener, int dropDownButtonId, int arrowButtonsRootId, int minusButtonId, int plusButtonId, int labelRowId, int labelRowTextId) {
		this(order, parentActivity, valuesToCycle, mainContentView, labelTextViewToWrapId, valueControlId, valueListener, dropDownButtonId, arrowButtonsRootId, minusButtonId, plusButtonId);
		View viewToFindLabel = mainContentView.findViewById(labelRowId);
		if (viewToFindLabel instanceof TextView) {
			TextView labelTextView = (TextView) viewToFindLabel;
			labelTextView.setText(labelRowTextId);
		}
	}
	
	public PriceEditor(OrderEntryDataHolder order, OrderEntryForm parentActivity, ArrayList<Double> valuesToCycle, View mainContentView, int labelTextViewToWrapId, int valueControlId, ValueListener valueListener, int dropDownButtonId, int arrowButtonsRootId, int minusButtonId, int plusButtonId) {
		super(order, parentActivity.getActivity(), valuesToCycle, mainContentView, labelTextViewToWrapId, valueControlId, dropDownButtonId, arrowButtonsRootId, minusButtonId, plusButtonId, valueListener);
		form = parentActivity;
	}
	
	/**
	 * Non-Double input is parsed from its string form. A null value becomes "", which parseInput
	 * turns into PriceFormatter.ZERO.
	 */
	protected void applyInput(Object value) {
		Double val;
		if (value instanceof Double) {
			val = (Double)value;
		} else {
			val = parseInput(value != null ? value.toString() : "");
		}
		setValue(val);
	}
	
	/**
	 * Empty text and NumberFormatException both yield ZERO instead of failing. Any other result,
	 * including NO_VALUE, comes straight from parsePrice.
	 */
	protected Double parseInput(String val) {
		val = normalizeText(val);
		if (AppLog.isEmpty(val)) {
			return PriceFormatter.ZERO;
		}
		try {
			return parsePrice(val);
		} catch (NumberFormatException e) {
			return PriceFormatter.ZERO;
		}
	}
	
	/**
	 * There are three paths: text PriceFormatter treats as empty gives NO_VALUE; with no source,
	 * Double.parseDouble is used and may throw NumberFormatException to the caller; with a source,
	 * the text is looked up as a rule offset.
	 */
	protected Double parsePrice(String val) {
		val = ViewUtils.normalize(val);
		
		if (PriceFormatter.isEmpty(val)) {
			return PriceFormatter.NO_VALUE;
		} else if (priceSource == null) {
			return Double.parseDouble(val);
		} else {
			// Text equal to the string form of PriceFormatter.ZERO short-circuits to ZERO without
			// a rule lookup. Text the rules cannot match, or missing rules, also yields ZERO.
			if (AppLog.isEmpty(val) || AppLog.equalsText(Double.toString(PriceFormatter.ZERO), val)) {
				return PriceFormatter.ZERO;
			} else {
				OffsetValue offset = null;
				if (getPriceRules() != null) {
					offset = getPriceRules().lookupOffset(val);
				}
				
				return offset != null ? offset.getValue() : PriceFormatter.ZERO;
			}
		}
	}
	
	/**
	 * Returns "" for a hidden zero, or for a value the rules cannot turn into an offset. A zero
	 * value with a source set skips the rules and uses toString.
	 */
	protected String formatPrice(Double value) {
		String text = "";
		
		if (isZeroHidden() && PriceFormatter.isZero(value)) {
			text = "";
		} else {
			PriceFormatter priceRules = getPriceRules();
			if (priceSource != null && !PriceFormatter.isZero(value)) {
				text = ((priceRules != null && priceRules.toOffset(value) != null) ? formatWithRules(value, priceRules) : "");
			} else {
				text = (value == null) ? "" : value.toString();
			}
		}
		
		return text;
	}
	
	public Double getPrice() {
		// An empty editor in a subclass that hides zero reads as ZERO; every other case uses the
		// value parsed by the base readValue.
		String val = normalizeText(ViewUtils.normalize(getEditorText()));
		if (AppLog.isEmpty(val) && isZeroHidden()) {
			return PriceFormatter.ZERO;
		} else {
			return (Double)super.readValue();
		}
	}
	
	protected boolean isZeroHidden() {
		return false;
	}
	
	protected boolean isRoundingEnabled() {
		return true;
	}
	
	protected boolean isCurrencyEnabled() {
		return false;
	}
	
	protected boolean hasAdditionalButtons() {
		return false;
	}
	
	protected PriceFormatter getPriceRules() {
		return priceSource != null ? priceSource.getPriceRule() : null;
	}
	
	/**
	 * Formats the price with the source and parses it back through the rules, so the bound given
	 * to the wheel and step math is a value the rules can represent. A null or zero price is
	 * treated as 0.0. It requires priceSource to be set.
	 */
	protected double toRuleValue(Double price) {
		String text = priceSource.format(price != null && !PriceFormatter.isZero(price) ? price.doubleValue() : 0.0);
		return getPriceRules() != null ? getPriceRules().parseOffset(text).getValue() : 0.0;
	}
	
	/**
	* @deprecated
	* Potential issue: PriceFormatter#toOffset() can return null value 
	*/
	@Deprecated
	public static String formatWithRules(Double val, PriceFormatter rules) {
		StringBuilder stringBuilder = new StringBuilder();
		OffsetValue offset = rules.toOffset(val);
		if (rules.isIntegerFormat() && val != null && val == 0) {
			return "0";
		} else {
			if (rules.isIntegerFormat() && offset.getSign() == 0) {
				if (val<0) stringBuilder.append('-');
			} else {
				stringBuilder.append(offset.getPrefix());
			}
			stringBuilder.append(offset.getBody()).append(offset.getSuffix());
		}
		return ViewUtils.trimText(stringBuilder.toString()).toString();
	}
	
	@Override
	protected void onValueSelected(String value) {
		PriceFormatter rules = getPriceRules();
		Double currentValue = (Double)getValue();
		if (rules != null) {
			// Wheel or typed text is parsed with this editor's rounding, zero-hiding and currency
			// flags, so subclasses change parsing only through those hooks.
			OffsetValue offset = PriceWheelMath.parseOffset(ViewUtils.normalize(value), isRoundingEnabled(), isZeroHidden(), isCurrencyEnabled(), rules);
			if (offset != null) {
				setValueAndNotify(offset.getValue());
			} else {
				// input could not be parsed: show the current value again
				setDisplayText(validate(currentValue) ? formatPrice(currentValue) : "");
			}
		} else {
			// Without rules, the selection is discarded and the current value is shown again,
			// blank if it is not a valid number.
			setDisplayText(validate(currentValue) ? formatPrice(currentValue) : "");
			AppLog.warn("Price rules are not defined. Cannot apply value.");
		}
	}
	
	@Override
	protected void stepValue(boolean increment) {
		OffsetValue val;
		// A null price steps from 0; a zero or unlimited price steps from the default price
		// instead, so the first step lands near a useful value.
		Double price = getPrice();
		if (price == null) {
			price = 0.;
		} else if (PriceFormatter.isZero(price) || PriceFormatter.isUnlimited(price)) {
			price = getDefaultPrice();
		}
		// The bound comes from toRuleValue of the same starting price, so it uses the source's
		// representation of that price.
		Double maxValue = toRuleValue(price);
		if (increment) {
			val = PriceWheelMath.stepUp(price, getPriceRules(), maxValue);
		} else {
			val = PriceWheelMath.stepDown(price, getPriceRules(), maxValue);
		}
		setValueAndNotify(val.getValue());
	}
	
	@Override
	protected void onDropDownClick(Activity activity, View view) {
		// fall back to the default price for the dropdown
		Double value = getPrice();
		// Tells the wheel whether it opened on the user's own value; it becomes false when the
		// default price is substituted.
		boolean currentValue = true;
		if (!validate(value) || (value == 0) || PriceFormatter.isUnlimited(value)) {
			currentValue = false;
			value = getDefaultPrice();
		}
		PriceFormatter rules = getPriceRules();
		// Without rules no wheel dialog is created and the click has no effect.
		if (rules != null) {
			OffsetValue offset = rules.toOffset(value);
			OffsetValue maxOffset = rules.toOffset(toRuleValue(value));
			attachDialog(WheelEditorHelper.create(activity, rules, offset, maxOffset, this, hasAdditionalButtons() ? form.getDefaultMode() : null, form.getContainer(), view, isCurrencyEnabled(), getOrder(), currentValue));
		}
	}
	
	/**
	 * Preference order: lower bound for side 'B', upper bound for side 'S', the midpoint of both
	 * bounds, the record's value text after CryptoUtils.process, whichever single bound parsed,
	 * then 0.0. Example without a source: side 'X', lower "10", upper "12" gives the midpoint
	 * parsed from "11.0", which is 11.0.
	 */
	private Double getDefaultPrice() {
		OrderRecord orderRecord = form.getDefaultMode();
		if (orderRecord != null) {
			char side = form.getSide();
			String lowerBound = orderRecord.getLowerBoundText();
			String upperBound = orderRecord.getUpperBoundText();
			Double lowerPrice = null;
			Double upperPrice = null;
			try {
				if (AppLog.isNotEmpty(lowerBound)) {
					lowerPrice = parsePrice(lowerBound);
				}
			} catch (NumberFormatException ignore) {
			}
			try {
				if (AppLog.isNotEmpty(upperBound)) {
					upperPrice = parsePrice(upperBound);
				}
			} catch (NumberFormatException ignore) {
			}
			if ((side == 'B') && (!AppLog.isNull(lowerPrice))) {
				return lowerPrice;
			} else if ((side == 'S') && (!AppLog.isNull(upperPrice))) {
				return upperPrice;
			}
			if ((!AppLog.isNull(lowerPrice)) && (!AppLog.isNull(upperPrice))) {
				try {
					// The midpoint is turned into text and parsed again through parsePrice, so
					// with a source it goes through the same rule lookup as the bounds.
					return parsePrice(Double.valueOf((lowerPrice + upperPrice) / 2).toString());
				} catch (NumberFormatException ignore) {
				}
			}
			String decrypted = CryptoUtils.process(AppLog.orEmpty(orderRecord.getValueText()));
			if (AppLog.isNotEmpty(decrypted)) {
				try {
					Double price = parsePrice(decrypted);
					if (!AppLog.isNull(price)) {
						return price;
					}
				} catch (NumberFormatException ignore) {
				}
			}
			if (!AppLog.isNull(lowerPrice)) {
				return lowerPrice;
			}
			if (!AppLog.isNull(upperPrice)) {
				return upperPrice;
			}
		}
		return 0.0;
	}
	
	/**
	 * Also used by the dropdown and by redisplay, which avoids formatting an invalid value.
	 */
	public boolean validate(Double val) {
		return isValidNumber(val);
	}
	
	@Override
	protected boolean clearSelection() {
		// Clears to 0.0 and reports the clear as handled.
		setValue(0.0);
		return true;
	}
}
