/*
 * Turns a tap on a chart trader price line into an order submission through a caller-supplied
 * ChartLineActions. A grouped line opens a modal popup listing its child orders' descriptions near
 * the touch point, and picking one submits that child's order. A single line submits at once, with
 * side and price taken from the side of the line the user pressed.
 */
package atws.shared.chart;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.ListPopupWindow;

import java.util.ArrayList;
import java.util.List;

import control.OrderSide;
import app.orders.Order;
import utils.AppLog;

public class ChartLineSelector {
  public static void handleChartLineSelect(final ChartLineActions actions, final ChartTraderLine chartLine, MotionEvent motionEvent, final ChartView view) {
    Long lineOrderId = chartLine.getOrderId();
    if (ChartTraderModel.isDebugEnabled()) {
      AppLog.debug("onChartLineSelect: lineOrderId=" + lineOrderId + "; chartLine=" + chartLine);
    }
    // A grouped line stands for several orders, so the user has to choose which child order to act
    // on before anything is submitted.
    if (chartLine.getLineType() == PriceLineType.orders_group) {
      final List<ChartTraderLine> orders = ((ChartTraderLine.OrdersGroup) chartLine).getOrders();
      final List<String> orderDescriptions = new ArrayList<String>();
      for (ChartTraderLine line : orders) {
        orderDescriptions.add(line.getDescription());
      }
      // Each item's index equals its order's index in orders, which lets the click handler map the
      // clicked position straight back with orders.get(position).
      String[] items = orderDescriptions.toArray(new String[orders.size()]);
      final int xPos = (int) motionEvent.getX();
      final int yPos = (int) motionEvent.getY();
      Context context = actions.getContext();
      ArrayAdapter<String> adapter =
          new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items);
      final ListPopupWindow listPopup = new ListPopupWindow(context);
      listPopup.setAdapter(adapter);
      listPopup.setAnchorView(view);
      listPopup.setModal(true);
      // Offsetting by the touch y keeps the list near the tapped line rather than at the chart
      // view's anchor edge.
      listPopup.setVerticalOffset(yPos);
      listPopup.setDropDownGravity(Gravity.BOTTOM);
      listPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          ChartTraderLine childChartLine = orders.get(position);
          Long childLineOrderId = childChartLine.getOrderId();
          if (ChartTraderModel.isDebugEnabled()) {
            AppLog.debug("onItemClick: position=" + position + "; chartTraderLine=" + childChartLine);
          }
          Order order = childChartLine.getOrder();
          // A child pick passes no new price and no side, so the receiver gets only the order and
          // its chart order id.
          actions.submitOrder(null, order, childLineOrderId, null);
          listPopup.dismiss();
        }
      });
      listPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
      listPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
      listPopup.show();
    } else {
      Order order = chartLine.getOrder();
      ChartTraderLine.Side pressedSide = chartLine.getPressedSide();
      // Any pressed side other than BUY or SELL maps to OrderSide.NONE.
      OrderSide orderSide = pressedSide == ChartTraderLine.Side.BUY ? OrderSide.BUY : (pressedSide == ChartTraderLine.Side.SELL ? OrderSide.SELL : OrderSide.NONE);
      // With no pressed side the line's changed price is sent; with BUY or SELL the effective
      // price is boxed instead. For example, pressing the SELL side sends OrderSide.SELL with the
      // effective price.
      actions.submitOrder(orderSide == OrderSide.NONE ? chartLine.getChangedPrice() : Double.valueOf(chartLine.getEffectivePrice()), order, lineOrderId, orderSide);
    }
  }

  /**
   * The host supplies this callback; its context is used only to build the grouped-line popup.
   */
  public interface ChartLineActions {
    Context getContext();

    void submitOrder(Double newAuxPrice, Order order, Long chartOrderId, OrderSide orderSide);
  }
}
