/*
 * Order row backed by a SwitchCompat whose checked state is the row's Boolean value. Flipping the
 * switch directly, or tapping the row view, stores the new value and, while notifyListener is
 * true, reports it to the listener. Boolean text is formatted and parsed with
 * OrderEntryDataHolder's TRUE_TEXT and FALSE_TEXT. refreshVisibility enables or disables the
 * switch and the row view together.
 */
package atws.shared.activity.order;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import utils.AppLog;

import java.util.ArrayList;
import java.util.List;

public abstract class SwitchParamItem extends OrderRow {

  private final SwitchCompat switchView;
  private final View rowView;

  /**
   * When false, the checked-change handler still stores the new value but does not call the
   * listener.
   */
  private boolean notifyListener = true;

  protected void setChecked(Boolean isChecked) {
    switchView.setChecked(isChecked);
  }

  protected String formatBoolean(Boolean b) {
    return AppLog.areEqual(Boolean.TRUE, b) ? OrderEntryDataHolder.TRUE_TEXT : OrderEntryDataHolder.FALSE_TEXT;
  }

  @Override
  protected void setItems(List items) {
    // empty implementation
  }

  /**
   * Matches TRUE_TEXT, then FALSE_TEXT; any other text goes to Boolean.parseBoolean, which gives
   * true only for "true" in any case and false for everything else, including null.
   */
  protected Boolean parseBoolean(String s) {
    if (AppLog.areEqual(s, OrderEntryDataHolder.TRUE_TEXT)) {
      return Boolean.TRUE;
    }
    if (AppLog.areEqual(s, OrderEntryDataHolder.FALSE_TEXT)) {
      return Boolean.FALSE;
    } else {
      return Boolean.parseBoolean(s);
    }
  }

  public Boolean isChecked() {
    return switchView.isChecked();
  }

  public SwitchParamItem(OrderViewCallbacks host, int parentLayout, int rowId, int switchId, int labelId,
      ValueListener listener) {
    // An empty item list is passed because the switch has no choices, and the switch id is used as
    // the row's value view id.
    super(host.getActivity(), new ArrayList(), host.findViewById(parentLayout), switchId, labelId, listener);
    switchView = (SwitchCompat) getRowView().findViewById(switchId);
    switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        setValue(Boolean.valueOf(isChecked));
        if (notifyListener) {
          getListener().onChange(SwitchParamItem.this, isChecked);
        }
      }
    });
    rowView = getRowView().findViewById(rowId);
    rowView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Flipping the switch here fires the checked-change listener, so a row tap stores and
        // reports the value in the same way as a direct toggle.
        switchView.setChecked(!switchView.isChecked());
      }
    });
  }

  @Override
  protected void applyValue(Object value) {
    setChecked((Boolean) value);
  }

  @Override
  public Object readValue() {
    return isChecked();
  }


  @Override
  protected void refreshVisibility() {
    // This is the same condition as EditableParamItem.isInactive: the switch is interactive only
    // when getVisible() is false and getEnabled() is true.
    boolean enabled = !getVisible() && getEnabled();
    switchView.setEnabled(enabled);
    rowView.setEnabled(enabled);
  }

  @Override
  protected String formatValue(Object value) {
    return formatBoolean((Boolean) value);
  }

  @Override
  protected Object parseValue(String displayText) {
    return parseBoolean(displayText);
  }

  @Override
  protected void initItems(Activity activity, List list) {
    // empty implementation
  }
}
