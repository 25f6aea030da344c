/*
 * Edits the relative percentage offset of an order and is shown only for profit-taker order types
 * outside simplified view. Values are Doubles parsed and formatted through optional price rules
 * set by setPriceRules, with plain Double text while none are set. maxValue, set by setMaxValue,
 * bounds both the plus and minus steps and the wheel dropdown. Binding accepts any percent value
 * but parses only Doubles.
 */
package atws.shared.activity.order;

import android.app.Activity;
import android.view.View;

import app.control.OffsetValue;
import app.control.PriceFormatter;
import app.orders.IndexedLabel;
import app.orders.OrderView;
import utils.AppLog;
import atws.shared.AppResources;
import atws.shared.activity.wheeleditor.WheelEditorHelper;
import atws.shared.ui.component.PriceWheelMath;

public class RelPctEditor extends EditableParamItem {
	
	/**
	 * Null until setPriceRules is called. While it is null, parsing and formatting use plain
	 * Double text and the dropdown does nothing.
	 */
	private PriceFormatter priceRules;
	
	/**
	 * Upper bound passed to PriceWheelMath and to the wheel as its max offset; it defaults to 1
	 * until setMaxValue changes it.
	 */
	private Double maxValue = 1.;
	
	@Override
	protected Object parseValue(String val) {
		return parseNumber(val);
	}
	
	@Override
	protected String formatValue(Object val) {
		return formatNumber((Double)val);
	}
	
	@Override
	public boolean isValid(Object seed) {
		return validate((Double)seed);
	}
	
	public RelPctEditor(OrderEntryForm parentActivity, ValueListener listener, OrderEntryDataHolder order) {
		super(order, parentActivity.getActivity(), null, parentActivity.findViewById(AppResources.IdRes.LinearLayoutRelPctHolder), AppResources.IdRes.EditRelPct, AppResources.IdRes.TextViewRelPctValue, AppResources.IdRes.RelPctDropDown, AppResources.IdRes.RelPctEditor, AppResources.IdRes.RelPctMinus, AppResources.IdRes.RelPctPlus, listener);
	}
	
	@Override
	protected int getRowId() {
		return AppResources.IdRes.hidden_focus_requester_rel_pct;
	}
	
	void setMaxValue(Double maxValue) {
		this.maxValue = maxValue;
	}
	
	void setPriceRules(PriceFormatter priceRules) {
		this.priceRules = priceRules;
	}
	
	/**
	 * Empty or null text gives 0 and other text is trimmed. With rules, text the rules cannot
	 * match gives 0. A NumberFormatException gives Double.MAX_VALUE. For example, "abc" gives
	 * MAX_VALUE without rules and 0 with rules.
	 */
	protected Double parseNumber(String percent) {
		if (AppLog.isEmpty(percent)) {
			return 0.;
		}
		percent = percent.trim();
		Double number;
		try {
			if (priceRules == null) {
				number = Double.parseDouble(percent);
			} else {
				// lookupOffset is called twice, once for the null test and once for the value.
				number = priceRules.lookupOffset(percent) == null ? 0 : priceRules.lookupOffset(percent).getValue();
			}
		} catch (NumberFormatException ex) {
			number = Double.MAX_VALUE;
		}
		
		return number;
	}
	
	/**
	 * A null value without rules, or a value the rules cannot convert to an offset, is shown as
	 * "".
	 */
	protected String formatNumber(Double val) {
		String res = "";
		if (priceRules == null) {
			if (val != null) {
				res = val.toString();
			}
		} else {
			res = priceRules.toOffset(val) != null ? PriceEditor.formatWithRules(val, priceRules) : "";
		}
		return res;
	}
	
	@Override
	public IndexedLabel getDefaultSpec() {
		return OrderEntryDataHolder.TIF_REL_PRC_OFFSET;
	}
	
	/**
	 * A Double percent goes through setValue. Any other value, or "" for null, is written raw to
	 * both the value view and the button without parsing or formatting.
	 */
	@Override
	public void bindOrder(Object bean) {
		Object pct = ((OrderView) bean).getPercentValue();
		if (pct instanceof Double) {
			setValue((Double) pct);
		} else {
			String strPct;
			if (pct != null) {
				strPct = pct.toString();
			} else {
				strPct = "";
			}
			getValueView().setText(strPct);
			getButton().setText(strPct);
		}
	}
	
	@Override
	public void onRefresh() {
		OrderEntryDataHolder order = getOrder();
		// Re-evaluated on each refresh, so the row follows order-type and simplified-view changes.
		setShown(order.isProfitTakerOrderType() && !order.isSimplifiedView());
	}
	
	@Override
	protected void onValueSelected(String value) {
		// There is no separate failure path here: unparseable text becomes 0 or MAX_VALUE through
		// parseNumber and is applied and notified like any other value.
		setValueAndNotify(parseNumber(value));
	}
	
	@Override
	protected void stepValue(boolean increment) {
		OffsetValue val;
		// Steps from the value read from the view and bounds the result by maxValue under the
		// current rules.
		Double readValue = (Double) readValue();
		if (increment) {
			val = PriceWheelMath.stepUp(readValue, priceRules, maxValue);
		} else {
			val = PriceWheelMath.stepDown(readValue, priceRules, maxValue);
		}
		setValueAndNotify(val.getValue());
	}
	
	@Override
	protected void onDropDownClick(Activity activity, View view) {
		// Refuses to open a second dialog while one is attached, and opens none without rules.
		if (getDialog() != null || priceRules == null) return;
		Double value = (Double)readValue();
		// fix percentage value for dropdown
		if (!validate(value)) {
			// An invalid current value opens the wheel at 0 instead of failing in toOffset.
			value = 0.0d;
		}
		OffsetValue offset = priceRules.toOffset(value);
		OffsetValue maxOffset = priceRules.toOffset(maxValue);
		attachDialog(WheelEditorHelper.create(activity, priceRules, offset, maxOffset, this, null, getOrder().getDataHolderActivity().getContainer(), view, false, getOrder(), true));
	}
	
	public boolean validate(Double val) {
		return isValidNumber(val);
	}
	
}
