/*
 * Drop-down row for the trailing amount unit, offering "amt" and "%". It sits in the same trailing
 * holder and uses the same focus requester id as TrailingAmountPriceItem. parseValue and
 * formatValue pass text through identity hooks that subclasses can override. bindOrder stores the
 * order's unit and falls back to "amt" when there is none.
 */
package atws.shared.activity.order;

import android.app.Activity;
import android.graphics.Rect;

import atws.shared.AppResources;
import utils.AppLog;
import app.orders.OrderView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TrailingAmountUnitItem extends StringParamItemBase {

  private final OrderEntryDataHolder order;
  private static final List<String> unitNames = Arrays.asList("amt", "%");
  /**
   * The popup's left edge is -5, and its top, right and bottom edges come from
   * defaultDropDownRect.
   */
  private static final Rect dropDownRect = new Rect(-5,
      defaultDropDownRect.top, defaultDropDownRect.right, defaultDropDownRect.bottom);

  @Override
  protected Object parseValue(String value) {
    return toInternalValue(value);
  }

  @Override
  protected String formatValue(Object value) {
    return toDisplayValue((String) value);
  }

  protected String toInternalValue(String value) {
    return value;
  }

  protected String toDisplayValue(String value) {
    return value;
  }

  @Override
  protected int getRowId() {
    return AppResources.IdRes.hidden_focus_requester_trail;
  }

  public TrailingAmountUnitItem(OrderEntryForm form, ValueListener listener, OrderEntryDataHolder order) {
    // The row gets its own ArrayList copy of the fixed-size unit list.
    super(form, new ArrayList<>(unitNames), form.findViewById(AppResources.IdRes.LinearLayoutTrailingHolder),
        AppResources.IdRes.SpinnerTrailingUnit, AppResources.IdRes.TextViewTrailingUnitValue,
        AppResources.IdRes.SpinnerTrailingUnitLabel, listener);
    this.order = order;
  }

  @Override
  protected DropDownParamItem<String>.DropDownAdapter createDropDownAdapter(Activity activity) {
    return new DropDownAdapter(activity) {
      @Override
      public Rect getPopupBounds() {
        return dropDownRect;
      }
    };
  }

  @Override
  public void onRefresh() {
    setShown(order.isStopLossOrderType() && !order.isSimplifiedView());
  }

  /**
   * Sets amount unit value into trailing unit control.
   */
  @Override
  public void bindOrder(Object viewAux) {
    OrderView order = (OrderView) viewAux;
    Object value = order.getTrailingAmountUnit();

    String unitValue = "";
    if (value != null) {
      unitValue = value.toString();
    }
    // A null or empty unit stores "amt" as the value, but the value view still shows the raw text,
    // which is then empty.
    setValue(AppLog.isNotEmpty(unitValue) ? unitValue : unitNames.get(0));
    getValueView().setText(unitValue);
    // Cash-quantity orders disable the row, in the same way as the trailing amount editor.
    setEnabled(!this.order.isCashQtyOrderType());
  }

  @Override
  public String toString() {
    return "TrailingAmountUnit[OrderParamItemDropDown]";
  }
}
