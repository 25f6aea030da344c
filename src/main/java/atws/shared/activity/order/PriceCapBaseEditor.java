package atws.shared.activity.order;

import android.view.View;

import java.util.ArrayList;

import app.orders.OrderView;

/**
 * Base for the price cap field: a price editor whose label the subclass applies and whose value
 * comes from its own cell of the order. A field that is not editable takes its value from the
 * drop-down and the minus and plus buttons only. While cleared, the editor stays blank.
 */
public abstract class PriceCapBaseEditor extends PriceEditor {
	
	private boolean cleared;
	
	public PriceCapBaseEditor(OrderEntryDataHolder order, OrderEntryForm parentActivity, ArrayList<Double> valuesToCycle, View mainContentView, int labelTextViewToWrapId, int valueControlId, ValueListener valueListener, int dropDownButtonId, int arrowButtonsRootId, int minusButtonId, int plusButtonId) {
		super(order, parentActivity, valuesToCycle, mainContentView, labelTextViewToWrapId, valueControlId, valueListener, dropDownButtonId, arrowButtonsRootId, minusButtonId, plusButtonId);
		if (getLabelHolder() != null) {
			applyLabel();
		}
		if (!isEditable()) {
			getEditor().setKeyListener(null);
		}
	}
	
	protected abstract void applyLabel();
	
	/**
	 * The order's value for this field.
	 */
	protected abstract Object getCellValue(OrderView values);
	
	public boolean isEditable() {
		return true;
	}
	
	protected void setCleared(boolean cleared) {
		this.cleared = cleared;
	}
	
	@Override
	public void bindOrder(Object data) {
		applyInput(getCellValue((OrderView) data));
	}
	
	@Override
	protected void setDisplayText(String cleanValue) {
		cleared = false;
		super.setDisplayText(cleanValue);
	}
	
	@Override
	protected void updateEditorText(boolean isValid) {
		if (cleared) {
			updateValidity();
		} else {
			super.updateEditorText(isValid);
		}
	}
}
