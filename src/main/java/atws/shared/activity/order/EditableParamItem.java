/*
 * Base row for an editable order parameter that pairs a read-only value view with an inline
 * editor, optional minus and plus step buttons, and a drop-down anchor, all looked up by id in the
 * parent layout. ItemCallbacks hands these views to an EditorDialogHelper and routes its events
 * back to the row. The helper, created in createDialogHelper, runs editing, stepping and the
 * drop-down. readValue re-parses the editor while it has focus; applyValue and setValueAndNotify
 * format the value into the editor, and refreshDisplay reads it back and rewrites it.
 * onValidityChanged switches between the editing controls and the plain value view. setHighlighted
 * tints the drop-down ripple and pulses its pressed state.
 */
package atws.shared.activity.order;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import atws.shared.AppResources;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.component.EnhancedEditText;
import atws.shared.util.ViewUtils;
import utils.AppLog;
import app.orders.ContractOrder;
import app.orders.OrderRulesHolder;

import java.lang.reflect.Field;
import java.util.List;

public abstract class EditableParamItem<T> extends OrderRow<T> {

  /**
   * Shared by all rows and returned from ItemCallbacks.getBounds: 20 pixels on each side.
   */
  private static final Rect touchSlopRect = new Rect(-20, -20, 20, 20);

  private final OrderEntryDataHolder order;

  private final View dropDownView;
  private final EditText editor;

  private final View minusButton;
  private final View plusButton;

  protected class ItemCallbacks extends ActivityDialogHost implements EditorDialogHelper.Callbacks {

    public ItemCallbacks(Activity activity) {
      super(activity);
    }

    @Override
    public View getAnchor() {
      return dropDownView;
    }

    @Override
    public View getMinusView() {
      return minusButton;
    }

    @Override
    public View getPlusView() {
      return plusButton;
    }

    @Override
    public EditText getEditor() {
      return editor;
    }

    @Override
    public void setEditModeFromHelper(boolean enable) {
      setEditMode(enable);
    }

    @Override
    public void onValueSelectedFromHelper(String value) {
      onValueSelected(value);
    }

    @Override
    public void onTextCommitted(String text) {
      setDisplayText(text);
    }

    @Override
    public void onDialogShown() {
      clearHighlight();
    }

    @Override
    public View getFocusTarget() {
      return getFocusView();
    }

    @Override
    public Rect getBounds() {
      return touchSlopRect;
    }

    @Override
    public void onRefresh() {
      refreshDisplay();
    }

    @Override
    public String getCurrentText() {
      return formatValue(getValue());
    }
  }

  public EditableParamItem(OrderEntryDataHolder order, Activity activity, List<T> items, View parentLayout,
      int labelId, int valueId, int dropDownId, int editorId, int minusId, int plusId, ValueListener listener) {
    super(activity, items, parentLayout, labelId, valueId, listener);

    this.order = order;

    // An id that AppLog.isNoId flags leaves the matching view null; the methods below null-check
    // the drop-down, the step buttons and, in most places, the editor.
    dropDownView = !AppLog.isNoId(dropDownId) ? parentLayout.findViewById(dropDownId) : null;
    editor = !AppLog.isNoId(editorId) ? (EditText) parentLayout.findViewById(editorId) : null;
    minusButton = !AppLog.isNoId(minusId) ? parentLayout.findViewById(minusId) : null;
    plusButton = !AppLog.isNoId(plusId) ? parentLayout.findViewById(plusId) : null;

    // The editor is laid out flat (left-aligned, no background, no padding) so that it lines up
    // with the plain value text it replaces.
    editor.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    editor.setBackgroundDrawable(null);
    editor.setPadding(0, 0, 0, 0);

    // clickHelper must already be assigned by createDialogHelper when these calls run, because the
    // constructor does not assign it itself.
    clickHelper.initEditor();
    if (dropDownView != null) {
      // When a drop-down anchor exists, the separate edit button is hidden in its favour, both
      // here and again in onValidityChanged.
      hideButton();
    }
    clickHelper.initButtons();

    // The back key ends editing and moves focus to the row's focus view, so the editor loses focus
    // and readValue stops re-parsing its text.
    if (editor instanceof EnhancedEditText) {
      ((EnhancedEditText) editor).onBackPressedCallback(new Runnable() {
        @Override
        public void run() {
          clickHelper.stopEditing();
          EditableParamItem.this.getFocusView().requestFocus();
        }
      });
    }
  }

  public EditText getEditor() {
    return editor;
  }

  protected Button getButton() {
    return (Button) getEditButton();
  }

  protected OrderEntryDataHolder getOrder() {
    return order;
  }

  @Override
  protected ContractOrder getOrderData() {
    return order.getDataHolderActivity().getContract();
  }

  @Override
  protected String getErrorMessage() {
    ContractOrder contract = getOrderData();
    OrderRulesHolder rules = contract != null ? contract.getRulesHolder() : null;
    String ruleText = rules != null ? rules.getRuleText() : null;
    // The contract's rule text is preferred over the generic message; the superclass message is
    // used only when there is no contract, no rules holder or no rule text.
    return AppLog.isNotEmpty(ruleText) ? ruleText : super.getErrorMessage();
  }

  protected String formatValue2(T value) {
    return formatValue(value);
  }

  @Override
  protected RowDialogHelper createDialogHelper(Activity activity) {
    ItemCallbacks impl = new ItemCallbacks(activity);
    // The helper's stepValue first checks the current value. If it is not acceptable,
    // clearSelection runs, and stepping goes on only when that returns true; the default clears
    // the value to null and returns true, so the step then starts from an empty value.
    clickHelper = new EditorDialogHelper(impl) {
      @Override
      protected void openDropDown(Activity activity, View anchor) {
        // Focuses this row before the subclass opens its drop-down at the anchor.
        focusRow();
        onDropDownClick(activity, anchor);
      }

      @Override
      protected void stepValue(boolean direction) {
        focusRow();
        if (!isAcceptable(readValue())) {
          if (clearSelection()) {
            super.stepValue(direction);
          }
        } else {
          super.stepValue(direction);
        }
      }
    };
    return clickHelper;
  }

  /**
   * Declared without an initializer, so an assignment made from createDialogHelper while a
   * superclass constructor runs is not reset when this class's field initializers run.
   */
  private EditorDialogHelper clickHelper;

  /**
   * Steps the value one unit up or down, as the plus and minus buttons do; rows with price rules
   * override this.
   */
  protected void stepValue(boolean increment) {
    if (clickHelper != null) {
      clickHelper.stepValue(increment);
    }
  }

  /**
   * Whether the given value may be applied to this row; rows that validate numbers override this.
   */
  public boolean isValid(Object value) {
    return value != null;
  }

  /**
   * While the editor has focus, its current text is run through parseValue before getValue() is
   * returned, so typing in progress is taken into account.
   */
  public T readValue() {
    if (getEditor().hasFocus()) {
      parseValue(getEditorText());
    }
    return getValue();
  }

  /**
   * The text source is chosen in this order: the value view when getVisible() is true, otherwise
   * the editor, then the edit button, otherwise null.
   */
  protected String getEditorText() {
    if (getVisible()) { // editor is not visible.
      return getValueView().getText().toString();
    }

    EditText editor = getEditor();
    if (editor != null) {
      return editor.getText().toString();
    }

    if (getButton() != null) {
      return getButton().getText().toString();
    }
    return null;
  }

  @Override
  protected void applyValue(T value) {
    String toSet;
    if (isAcceptable(value)) {
      toSet = formatValue2(value);
    } else {
      // An unacceptable value is written as a single space, both here and in setValueAndNotify and
      // updateEditorText.
      toSet = " ";
    }

    // The edit button, when present, gets the same text as the editor, so both show the same
    // value.
    Button button = getButton();
    if (button != null) {
      button.setText(toSet);
    }
    setDisplayText(toSet);
  }

  @Override
  public void onSelected() {
    super.onSelected();

    // The interactive state is applied to the editor, or to the edit button when the row has no
    // editor.
    TextView focusTarget = editor != null ? editor : getButton();
    ViewUtils.applyInteractive(focusTarget, isInteractive());
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    // Re-runs onValidityChanged so that the views shown follow the new enabled state at once.
    onValidityChanged(!isInactive());
  }

  @Override
  protected void showValue(T value) {
    // The formatted text is trimmed because formatValue2 may return padded text, for example the
    // single space used for unacceptable values.
    getValueView().setText(hasValue(value) ? formatValue2(value).trim() : "");
  }

  @Override
  protected void refreshVisibility() {
    super.refreshVisibility();
    onValidityChanged(!isInactive());
  }

  /**
   * When displayOnly is true, the editor, step buttons and drop-down are hidden and only the value
   * view is shown; when false, the reverse holds. The helper is told about the mode only when a
   * drop-down exists.
   */
  protected void onValidityChanged(boolean displayOnly) {
    if (editor != null) {
      editor.setVisibility(displayOnly ? View.GONE : View.VISIBLE);
    }
    if (minusButton != null) {
      minusButton.setVisibility(displayOnly ? View.GONE : View.VISIBLE);
    }
    if (plusButton != null) {
      plusButton.setVisibility(displayOnly ? View.GONE : View.VISIBLE);
    }
    if (dropDownView != null) {
      hideButton();
      dropDownView.setVisibility(displayOnly ? View.GONE : View.VISIBLE);
      if (clickHelper != null) {
        clickHelper.setDisplayOnly(displayOnly);
      }
    }

    TextView valueView = getValueView();
    if (valueView != null) {
      valueView.setVisibility(displayOnly ? View.VISIBLE : View.GONE);
    }
  }

  protected void hideButton() {
    View button = getEditButton();
    if (button != null) {
      button.setVisibility(View.GONE);
    }
  }

  /**
   * True when getVisible() is false and getEnabled() is true; callers pass its negation as
   * displayOnly, so only this state shows the editing controls.
   */
  protected boolean isInactive() {
    return !getVisible() && getEnabled();
  }

  public void setValueAndNotify(T newValue) {
    T oldValue = getValue();
    setValue(newValue);

    // The listener is told only when AppLog.areEqual reports a change; a ThreeArgListener also
    // receives the old value. The display text is rewritten in either case.
    if (!AppLog.areEqual(newValue, oldValue)) {
      setValid(true);
      onSelected();
      ValueListener listener = getListener();
      if (listener instanceof ThreeArgListener) {
        ((ThreeArgListener) listener).accept(this, newValue, oldValue);
      }else {
        listener.onChange(this, newValue);
      }
    }

    String toSet;
    if (isAcceptable(newValue)) {
      toSet = formatValue2(newValue);
    } else {
      toSet = " ";
    }
    setDisplayText(toSet);
  }

  /**
   * refreshDisplay reads the value back and rewrites the editor, so the editor finally shows the
   * value formatted from readValue rather than the raw text passed in.
   */
  protected void setDisplayText(String toSet) {
    if (editor != null) {
      editor.setText(toSet);
    }
    refreshDisplay();
  }

  /**
   * Double.MAX_VALUE is rejected just as null is.
   */
  protected static boolean isValidNumber(Double value) {
    return value != null && !AppLog.areEqual(Double.MAX_VALUE, value);
  }

  protected void refreshDisplay() {
    updateEditorText(isAcceptable(readValue()));
  }

  /**
   * updateValidity runs after the editor text is set, so the validity check sees the new text.
   */
  protected void updateEditorText(boolean isValid) {
    if (getEditor() != null) {
      getEditor().setText(isValid ? formatValue2(readValue()) : " ");
    }
    updateValidity();
  }

  protected abstract void onDropDownClick(Activity activity, View view);

  protected abstract void onValueSelected(String value);

  /**
   * The editor gained or lost focus (editing starts or ends). The row's views stay: whether they
   * show the editor or the value follows the row's enabled and visible state (onValidityChanged).
   */
  protected void setEditMode(boolean enable) {
  }

  /**
   * Returning true lets the helper's stepValue go on from the cleared value; a subclass can return
   * false to block the step.
   */
  protected boolean clearSelection() {
    setValue(null);
    return true;
  }

  public void clearHighlight() {
    setHighlighted(false);
  }

  private boolean highlighted = false;

  /**
   * Acts only when the state changes. It finds the first RippleDrawable layer of the drop-down
   * background and, the first time, reads its color by reflection from the private mColor field of
   * its constant state, caching it in rippleColor. If the reflection fails, the ripple color is
   * left as it is.
   */
  public void setHighlighted(boolean focus) {
    if (highlighted != focus) {
      highlighted = focus;

      Drawable background = dropDownView.getBackground();
      if (background instanceof LayerDrawable) {
        LayerDrawable drawable = (LayerDrawable) background;
        for (int i = 0; i < drawable.getNumberOfLayers(); i++) {
          Drawable layer = drawable.getDrawable(i);
          if (layer instanceof RippleDrawable) {
            if (rippleColor == null) {
              Drawable.ConstantState constantState = layer.getConstantState();
              try {
                Field colorField = constantState.getClass().getDeclaredField("mColor");
                colorField.setAccessible(true);
                rippleColor = (ColorStateList) colorField.get(constantState);
              } catch (NoSuchFieldException | IllegalAccessException e) {
                // ignore
              }
            }
            if (rippleColor != null) {
              ((RippleDrawable) layer)
                  .setColor(focus ?
                      new ColorStateList(
                          new int[][]{new int[]{}},
                          new int[]{ResourceStrings.getColor(AppResources.ColorIds.ORANGE_NEW_FEATURE_LIGHT)}) :
                      rippleColor);
            }
            break;
          }
        }
      }

      if (focus) {
        dropDownView.clearAnimation();
        // Starts the pulse: pressOnRunnable keeps the view pressed for 1000 ms, then
        // pressOffRunnable releases it and reposts the press 500 ms later for as long as
        // highlighted stays true.
        dropDownView.postOnAnimation(pressOnRunnable);
      }
    }
  }

  private ColorStateList rippleColor;

  private Runnable pressOnRunnable = new Runnable() {
    @Override
    public void run() {
      dropDownView.setPressed(true);
      dropDownView.postOnAnimationDelayed(pressOffRunnable, 1000);
    }
  };

  private Runnable pressOffRunnable = new Runnable() {
    @Override
    public void run() {
      dropDownView.setPressed(false);
      // Checking highlighted here ends the pulse cycle after clearHighlight, once the current
      // press is released.
      if (highlighted) {
        dropDownView.postOnAnimationDelayed(pressOnRunnable, 500);
      }
    }
  };

  /**
   * Returning false keeps this row from being treated as a selectable list row.
   */
  @Override
  public boolean isSelectable() {
    return false;
  }

  @Override
  protected void setItems(List<T> items) {
    // do nothing
  }

  /**
   * Decides whether showValue writes formatted text or leaves the value view empty; by default any
   * non-null value counts.
   */
  protected boolean hasValue(T value) {
    return value != null;
  }
}
