/*
 * Drop-down row for plain string values: toValue passes the display text through toDisplayText,
 * which returns it unchanged unless a subclass overrides it.
 */
package atws.shared.activity.order;

import android.view.View;

import java.util.List;

abstract class StringParamItemBase extends DropDownParamItem {

  public StringParamItemBase(ActivityViewHost host, List items, View parentLayout, int spinnerId, int valueId,
      int labelId, ValueListener listener) {
    super(host, items, parentLayout, spinnerId, valueId, labelId, listener);
  }

  @Override
  protected Object toValue(String displayText) {
    return toDisplayText(displayText);
  }

  protected String toDisplayText(String value) {
    return value;
  }
}
