/*
 * Builds an immediate "CL" message that closes positions in the given symbols in one request. The
 * message carries the comma-joined symbols, order type "C", quantity 100 and the order origin,
 * plus the manual order and end times only when they are positive. Instances are created only
 * through create.
 */
package atws.activity.fxconversion;

import java.util.List;

import messages.MessageRequest;
import messages.fields.FieldKeys;

public class ClosePositionsRequest extends MessageRequest {

  private ClosePositionsRequest(final List<String> symbols, final String orderOrigin, final long orderTime, final long cancelTime) {
    super("CL");

    addStandardTags();
    add(FieldKeys.ORDER_TYPE.create("C"));
    add(FieldKeys.SYMBOL.create(joinSymbols(symbols)));
    add(FieldKeys.QUANTITY.create(100));
    add(FieldKeys.ORDER_ORIGIN.create(orderOrigin));
    // A time of 0, which is what the fragment reads when no time was supplied, leaves the field
    // out.
    if (orderTime > 0) {
      add(FieldKeys.MANUAL_ORDER_TIME.create(orderTime));
    }
    if (cancelTime > 0) {
      add(FieldKeys.END_TIME.create(cancelTime));
    }
  }

  /**
   * For example, [USD, EUR] gives "USD,EUR" with no spaces, and an empty list gives "".
   */
  private String joinSymbols(List<String> symbols) {
    StringBuilder symbolsStr = new StringBuilder();
    for (int i = 0; i < symbols.size(); i++) {
      symbolsStr.append(symbols.get(i));
      if (i < symbols.size() - 1) {
        symbolsStr.append(",");
      }
    }
    return symbolsStr.toString();
  }

  @Override
  public boolean isImmediate() {
    return true;
  }

  public static ClosePositionsRequest create(List<String> symbols, String orderOrigin, long orderTime, long cancelTime) {
    return new ClosePositionsRequest(symbols, orderOrigin, orderTime, cancelTime);
  }
}
