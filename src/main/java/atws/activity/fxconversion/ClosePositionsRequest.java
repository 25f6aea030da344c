package atws.activity.fxconversion;

import java.util.List;

import messages.BaseMessage;
import messages.fields.FieldKeys;

/**
 * Close request message: the symbol list, origin and optional order and cancel times.
 */
public class ClosePositionsRequest extends BaseMessage {

  private ClosePositionsRequest(final List<String> symbols, final String orderOrigin, final long orderTime, final long cancelTime) {
    super("CL");

    init();
    add(FieldKeys.orderType.stringValue("C"));
    add(FieldKeys.symbols.stringValue(joinSymbols(symbols)));
    add(FieldKeys.quantity.numberValue(100));
    add(FieldKeys.orderOrigin.stringValue(orderOrigin));
    // Only positive times are sent, so 0 (the default when no time was given) leaves the field
    // out.
    if (orderTime > 0) {
      add(FieldKeys.orderTime.numberValue(orderTime));
    }
    if (cancelTime > 0) {
      add(FieldKeys.cancelTime.numberValue(cancelTime));
    }
  }

  /**
   * Joins without spaces: [USD, EUR] gives "USD,EUR".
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
