/*
 * Abstract price editor for the trigger price, built on the trigger holder layout. It is shown
 * only for trailing order types outside the simplified view and is disabled for cash-quantity
 * orders. Subclasses supply isStopPriceMode, which selects which order field bindOrder applies,
 * and hasAdditionalButtons reports true.
 */
package atws.shared.activity.order;

import atws.shared.AppResources;
import app.orders.IndexedLabel;
import app.orders.OrderView;

public abstract class TriggerPriceParamItem extends PriceEditor {

  public TriggerPriceParamItem(OrderEntryForm form, ValueListener listener, OrderEntryDataHolder order) {
    super(order,
        form,
        null,
        form.findViewById(AppResources.IdRes.LinearLayoutTriggerHolder),
        AppResources.IdRes.EditTrigger,
        AppResources.IdRes.TextViewTriggerValue,
        listener,
        AppResources.IdRes.TriggerPriceDropDown,
        AppResources.IdRes.TriggerPriceEditor,
        AppResources.IdRes.TriggerPriceMinus,
        AppResources.IdRes.TriggerPricePlus);
  }

  @Override
  public IndexedLabel getDefaultSpec() {
    return OrderEntryDataHolder.TIF_TRIGGER_PRICE;
  }

  @Override
  protected int getRowId() {
    return AppResources.IdRes.hidden_focus_requester_trigger_price;
  }

  @Override
  public void onRefresh() {
    OrderEntryDataHolder order = getOrder();
    setShown(order.isTrailingOrderType() && !order.isSimplifiedView());
  }

  @Override
  public void bindOrder(Object viewAux) {
    OrderView order = (OrderView) viewAux;
    // The input applied depends on isStopPriceMode: getCountText() when it is true, and
    // isEnabled() otherwise.
    applyInput(isStopPriceMode() ? order.getCountText() : order.isEnabled());

    setEnabled(!getOrder().isCashQtyOrderType());
  }

  @Override
  protected boolean hasAdditionalButtons() {
    return true;
  }

  public abstract boolean isStopPriceMode();
}
