/*
 * Price editor row for the trailing amount, built on the trailing holder layout with its own
 * drop-down, editor and step buttons. bindOrder loads the order's trailing amount and disables the
 * row for cash-quantity orders. onRefresh shows it only for stop-loss order types outside the
 * simplified view. getPriceRules returns an unrounded copy of the contract's price formatter, so
 * the copy can be changed without touching the contract's own formatter.
 */
package atws.shared.activity.order;

import android.view.View;

import atws.shared.AppResources;
import utils.AppLog;
import app.control.PriceFormatter;
import app.orders.ContractOrder;
import app.orders.IndexedLabel;
import app.orders.OrderView;

public class TrailingAmountPriceItem extends PriceEditor {

  private final View trailingLabelHolder;
  private final OrderEntryDataHolder dataHolder;
  private PriceFormatter priceCache;

  @Override
  public IndexedLabel getDefaultSpec() {
    return OrderEntryDataHolder.TIF_TRAILING_AMOUNT;
  }

  @Override
  protected int getRowId() {
    return AppResources.IdRes.hidden_focus_requester_trail;
  }

  public TrailingAmountPriceItem(OrderEntryForm form, ValueListener listener, OrderEntryDataHolder order) {
    super(order,
        form,
        null,
        form.findViewById(AppResources.IdRes.LinearLayoutTrailingHolder),
        AppResources.IdRes.EditTrailing,
        AppResources.IdRes.TextViewTrailingValue,
        listener,
        AppResources.IdRes.TrailingDropDown,
        AppResources.IdRes.TrailingEditor,
        AppResources.IdRes.TrailingMinus,
        AppResources.IdRes.TrailingPlus);
    trailingLabelHolder = form.findViewById(AppResources.IdRes.trailing_label_holder);
    dataHolder = order;
  }

  /**
   * Sets amount value into trailing amount control.
   */
  @Override
  public void bindOrder(Object viewAux) {
    OrderView order = (OrderView) viewAux;
    applyInput(order.getTrailingAmount());

    setEnabled(!dataHolder.isCashQtyOrderType());
  }

  @Override
  void setPriceSource(ContractOrder contract) {
    super.setPriceSource(contract);
    // wider editor for prices with more digits
    if (contract != null) {
      // A formatter allowing more than 4 digits gives a 5-em editor; for example 6 digits gives 5
      // ems and 2 digits gives 4 ems.
      getEditor().setEms(contract.getPriceFormatter().getMaxDigits() > 4 ? 5 : 4);
    }
  }

  @Override
  protected void onValidityChanged(boolean displayOnly) {
    super.onValidityChanged(displayOnly);
    // The trailing label is shown only in display-only mode, alongside the plain value view.
    trailingLabelHolder.setVisibility(displayOnly ? View.VISIBLE : View.GONE);
  }

  @Override
  public void onRefresh() {
    setShown(dataHolder.isStopLossOrderType() && !dataHolder.isSimplifiedView());
  }

  @Override
  protected PriceFormatter getPriceRules() {
    PriceFormatter original = super.getPriceRules();
    if (original != null) {
      // The copy is rebuilt only when there is none yet or its minimum or maximum digits differ
      // from the current formatter. When the superclass returns null, the last cached copy is
      // returned, which is null if no copy was ever made.
      if (priceCache == null
          || !AppLog.areEqual(priceCache.getMaxDigits(), original.getMaxDigits()) ||
          !AppLog.areEqual(priceCache.getMinDigits(), original.getMinDigits())) {
        priceCache = PriceFormatter.copyOf(original);
        priceCache.setRounded(false);
      }
    }
    return priceCache;
  }

  @Override
  public String toString() {
    return "TrailingAmount[OrderParamItemPrice]";
  }
}
