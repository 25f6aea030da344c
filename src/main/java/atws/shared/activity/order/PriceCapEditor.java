/*
 * Edits an order's price cap on top of PriceCapBaseEditor, treating PriceFormatter.NO_VALUE as the
 * "no cap" state. Empty input parses to NO_VALUE, values that PriceFormatter reports as unlimited
 * are shown as UNLIMITED_TEXT, and clearing sets NO_VALUE. Stepping down from the smallest step
 * clears the cap instead of going to zero or below. The row is shown only when the order type is
 * hidden and the form is not in simplified view, and the editor reports itself as not editable.
 */
package atws.shared.activity.order;

import android.widget.EditText;

import app.control.PriceFormatter;
import app.orders.IndexedLabel;
import app.orders.OrderView;
import utils.AppLog;
import atws.shared.AppResources;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.component.PriceWheelMath;
import android.text.TextUtils;

public class PriceCapEditor extends PriceCapBaseEditor {
	
	/**
	 * Resolved once, when the class loads, and reused by every instance in applyLabel.
	 */
	private static final String priceCapLabel = ResourceStrings.getString(AppResources.StringKey.PRICE_CAP);
	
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
	
	public PriceCapEditor(OrderEntryForm parentActivity, ValueListener listener, OrderEntryDataHolder order) {
		// Passes null as the list of values to cycle, and looks up all row views under the
		// price-cap layout of the parent form.
		super(order, parentActivity, null, parentActivity.findViewById(AppResources.IdRes.LinearLayoutPriceCap), AppResources.IdRes.EditPriceCap, AppResources.IdRes.TextViewPriceCapValue, listener, AppResources.IdRes.PriceCapDropDown, AppResources.IdRes.PriceCapEditor, AppResources.IdRes.PriceCapMinus, AppResources.IdRes.PriceCapPlus);
	}
	
	@Override
	public IndexedLabel getDefaultSpec() {
		return OrderEntryDataHolder.TIF_PRICE_CAP;
	}
	
	@Override
	protected int getRowId() {
		return AppResources.IdRes.hidden_focus_requester_price_cap;
	}
	
	@Override
	protected void applyLabel() {
		getLabelHolder().setText(priceCapLabel);
	}
	
	@Override
	protected Object getCellValue(OrderView values) {
		return values.getPriceCap();
	}
	
	@Override
	public void onRefresh() {
		OrderEntryDataHolder order = getOrder();
		// Visibility is recomputed on each refresh from the order's current state, so it follows
		// order-type and view-mode changes.
		setShown(order.isOrderTypeHidden() && !order.isSimplifiedView());
	}
	
	@Override
	protected boolean clearSelection() {
		// Uses NO_VALUE, the same value that empty input parses to, so a cleared cap and an empty
		// field read back alike.
		setValue(PriceFormatter.NO_VALUE);
		return true;
	}
	
	@Override
	protected void stepValue(boolean increment) {
		// Stepping down never moves off unlimited. From 0, or from a value that one step down
		// would bring to 0, it clears the cap instead. Stepping up always uses the base step.
		if (!increment) {
			Double maxAmount = (Double)getValue();
			if (PriceFormatter.isUnlimited(maxAmount)) {
				return;
			} else if ((maxAmount == 0) || maxAmount <= PriceWheelMath.tick(getPriceRules())) {
				setValueAndNotify(PriceFormatter.NO_VALUE);
				return;
			}
		}
		super.stepValue(increment);
	}
	
	@Override
	protected Double parseInput(String val) {
		// Blank input is turned into NO_VALUE here, before the base parser could turn it into a
		// number.
		val = normalizeText(val);
		if (PriceFormatter.isEmpty(val)) {
			return PriceFormatter.NO_VALUE;
		} else {
			return super.parseInput(val);
		}
	}
	
	@Override
	protected String formatPrice(Double value) {
		if (PriceFormatter.isUnlimited(value)) {
			return PriceFormatter.UNLIMITED_TEXT;
		} else {
			return super.formatPrice(value);
		}
	}
	
	@Override
	public Double getPrice() {
		EditText view = getEditor();
		String text = normalizeText(getEditorText());
		if (PriceFormatter.isEmpty(text)) {
			return PriceFormatter.NO_VALUE;
		} else {
			if (view.hasFocus()) {
				Double preValue = (Double)getValue();
				// Text that AppLog treats as empty but PriceFormatter did not: stores
				// Double.MAX_VALUE when the previous value is zero, otherwise Double.MIN_VALUE.
				if (AppLog.isEmpty(text)) {
					storeValue(Double.valueOf(PriceFormatter.isZero(preValue) ? Double.MAX_VALUE : Double.MIN_VALUE));
				} else {
					storeValue(parseInput(text));
				}
			}
			return (Double)getValue();
		}
	}
	
	@Override
	protected void setDisplayText(String cleanValue) {
		// isCurrencyEnabled is always true here, so an empty display text combined with an
		// unlimited stored value leaves the editor blank and marks it cleared instead of showing
		// base formatting.
		if (isCurrencyEnabled() && (TextUtils.isEmpty(cleanValue) || PriceFormatter.isEmpty(cleanValue)) && PriceFormatter.isUnlimited((Double)getValue())) {
			getEditor().setText("");
			setCleared(true);
		} else {
			super.setDisplayText(cleanValue);
		}
	}
	
	@Override
	public boolean isEditable() {
		return false;
	}
	
	@Override
	protected boolean isRoundingEnabled() {
		return true;
	}
	
	@Override
	protected boolean isCurrencyEnabled() {
		return true;
	}
}
