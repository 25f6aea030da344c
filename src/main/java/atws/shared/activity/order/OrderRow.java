/*
 * Base class for one row of the order entry form, generic over the row's value type. The
 * constructor looks up the edit button, value text and label inside the row view, then runs the
 * subclass hooks onCreateRow, createDialogHelper and initItems in that order. setValue stores a
 * value, shows it through formatValue and passes it to the subclass through applyValue, while
 * readValue supplies the value that isAcceptable checks. Validity has two separate effects: a red
 * label only when the order rules list this row's spec id, and a tinted background whenever the
 * value is unacceptable. Dialogs opened from the row go through a RowDialogHelper bound to an
 * ActivityDialogHost.
 */
package atws.shared.activity.order;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.control.OrderRecord;
import app.orders.ContractOrder;
import app.orders.IndexedLabel;
import app.orders.OrderAttachType;
import app.orders.OrderRulesHolder;
import utils.AppLog;
import atws.shared.AppResources;
import atws.shared.resources.ResourceStrings;
import atws.shared.util.ViewUtils;

import java.util.List;
import java.util.Set;

/**
 * Represents a single row in order entry form
 */
public abstract class OrderRow<T> {
    /**
     * Resolved once, when the class loads, from the shared string resources.
     */
    private final static String okLabel = ResourceStrings.getString( AppResources.StringKey.OK_UPPERCASE );

    /**
     * Last value set through setValue or storeValue; getValue returns only this stored value,
     * while readValue may compute its own.
     */
    private T value;
    private String caption;
    private boolean valid;
    /**
     * shown controls the whole row view; visible controls only the value text and the edit button.
     */
    private boolean shown;
    private boolean visible;
    private boolean enabled = true;
    private boolean locked;
    private boolean readOnly;
    /**
     * Replaced in the constructor by the form's order mode when the host is an OrderEntryForm.
     */
    private OrderRecord mode = OrderRecord.DEFAULT;


    /**
     * True, if the label gets the extra vertical gap of the simplified view
     */
    private boolean compact;
    /**
     * True, if the label gap is reapplied whenever the visibility is refreshed
     */
    private boolean indented;


    private LabelHolder labelHolder;
    private View rowView;
    private TextView valueView;
    private T selection;

    private ActivityViewHost source;
    protected final Activity activity;
    private final View focusView;
    protected RowDialogHelper dialogHelper;

    private View editButton;
    private ValueListener listener;


    public OrderRow( Activity activity, List<T> items, View rowView, int editBtnId, int valueViewId, ValueListener listener, ActivityViewHost source ) {
        this.activity = activity;
        this.source = source;
        // Hosts that are not an OrderEntryForm keep the DEFAULT mode, and so does the null host
        // passed by the six-argument constructor.
        mode = source instanceof OrderEntryForm ? ((OrderEntryForm) source).getOrderMode() : OrderRecord.DEFAULT;
        this.rowView = rowView;
        // Integer.MAX_VALUE is the sentinel for no edit button, the same value getUnsetId returns.
        if( editBtnId != Integer.MAX_VALUE ) {
            this.editButton = rowView.findViewById( editBtnId );
        } else {
            this.editButton = null;
        }

        if( this.editButton != null ) {
            ViewUtils.setContentDescription( editButton, AppResources.StringKey.EDIT, "EDIT" );
        }

        // The same sentinel means the row has no value text, and setValueText then does nothing.
        if( valueViewId != Integer.MAX_VALUE ) {
            valueView = (TextView) rowView.findViewById( valueViewId );
        } else {
            valueView = null;
        }

        View label = rowView.findViewById( AppResources.IdRes.RowLabel );
        if( label != null ) {
            labelHolder = new LabelHolder( (TextView) label );
        } else {
            labelHolder = null;
        }

        // Tapping the label opens dialog id 124 with getErrorMessage stored under "ERROR_MESSAGE",
        // which ErrorDialog.createFromBundle reads. The base getErrorMessage returns null, so
        // subclasses must supply the text.
        if( labelHolder != null ) {
            labelHolder.bindDisabled( new View.OnClickListener() {
                @Override public void onClick( View v ) {
                    Bundle bundle = new Bundle();
                    bundle.putString( "ERROR_MESSAGE", getErrorMessage() );
                    activity.showDialog( 124, bundle );
                }
            } );
        }

        // Only activities that implement OrderMarker get the side gap as start padding, and their
        // end padding is forced to 0.
        if( activity instanceof OrderMarker ) {
            rowView.setPaddingRelative( getSideGap(), rowView.getPaddingTop(), 0, rowView.getPaddingBottom() );
        }

        // These hooks run inside the base constructor, before any subclass field initializers and
        // before listener is assigned, so getListener returns null inside onCreateRow,
        // createDialogHelper and initItems.
        onCreateRow();
        dialogHelper = createDialogHelper( activity );
        initItems( activity, items );
        this.listener = listener;
        // focusView is looked up once, here. A subclass that overrides getRowId must not depend on
        // its own fields, which are still unset at this point.
        int id = getRowId();
        focusView = id != Integer.MAX_VALUE ? ViewUtils.findView( getRowView(), id ) : null;
    }


    protected ValueListener getListener() {
        return listener;
    }

    public boolean getShown() {
        return shown;
    }


    public boolean getVisible() {
        return visible;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public boolean getValid() {
        return valid;
    }

    /**
     * Ignores the order type and reports the current validity flag.
     */
    public boolean isValidFor( OrderAttachType orderType ) {
        return valid;
    }


    protected boolean getLocked() {
        return locked;
    }

    protected boolean getReadOnly() {
        return readOnly;
    }

    public View getRowView() {
        return rowView;
    }

    public T getValue() {
        return value;
    }

    protected TextView getValueView() {
        return valueView;
    }


    protected RowDialogHelper getDialogHelper() {
        return dialogHelper;
    }

    /**
     * Null until a dialog is attached, and null again once it is dismissed.
     */
    public Dialog getDialog() {
        return getDialogHelper().getDialog();
    }


    protected LabelHolder getLabelHolder() {
        return labelHolder;
    }

    public String getCaption() {
        return caption;
    }

    public T getSelection() {
        return selection;
    }


    protected OrderRecord getMode() {
        return mode;
    }

    protected boolean getCompact() {
        return compact;
    }

    protected ActivityViewHost getSource() {
        return source;
    }


    /**
     * Stores the value without touching the screen or calling applyValue, unlike setValue.
     */
    protected void storeValue( T value ) {
        this.value = value;
    }


    protected View getEditButton() {
        return this.editButton;
    }

    protected View getFocusView() {
        return focusView;
    }


    public void setValid( boolean valid ) {
        this.valid = valid;
    }

    protected void setLocked( boolean locked ) {
        this.locked = locked;
    }


    public void setReadOnly( boolean readOnly ) {
        this.readOnly = readOnly;
    }


    public void setCompact( boolean compact ) {
        this.compact = compact;
    }

    public void setIndented( boolean isIndented ) {
        this.indented = isIndented;
    }

    public void setCaption( String caption ) {
        this.caption = caption;
    }

    public void setSelection( T selection ) {
        this.selection = selection;
    }


    public IndexedLabel getDefaultSpec() {
        return OrderEntryDataHolder.TIF_NONE;
    }

    /**
     * Checks the value returned by readValue, not the stored one.
     */
    public boolean isCurrentValueAcceptable() {
        return isAcceptable( readValue() );
    }

    protected int getSideGap() {
        return ResourceStrings.getDimensionPixelSize( AppResources.DimenIds.order_entry_row_side_gap );
    }


    /**
     * A row is unavailable for every order type unless a subclass overrides this.
     */
    public boolean isAvailableFor( OrderAttachType orderType ) {
        return false;
    }


    public abstract void bindOrder( Object data );


    public void onSelected() {

    }


    public OrderRow( Activity activity, List<T> items, View rowView, int editBtnId, int valueViewId, ValueListener listener ) {
        this( activity, items, rowView, editBtnId, valueViewId, listener, null );
    }


    public void onCreateRow() {
    }


    protected void onValidityChanged( final boolean isValid ) {
    }


    protected void initItems( Activity activity, List<T> items ) {
    }


    protected abstract void setItems( List<T> items );


    protected void onDialogReset() {
    }


    public void attachDialog( Dialog dialog ) {
        getDialogHelper().attachDialog( dialog );
    }


    /**
     * The default helper creates no dialog when the anchor is clicked and ignores dialog buttons.
     * ActivityDialogHost reports no anchor, so bindAnchor attaches no click listener either.
     */
    protected RowDialogHelper createDialogHelper( Activity activity ) {
        return new RowDialogHelper( new ActivityDialogHost( activity ) ) {
            @Override protected void onDialogCreated( Activity activity, View anchor ) {
            }

            @Override protected void onDialogButton( int btn ) {
            }
        };
    }


    public boolean isInteractive() {
        return getValid() && getReadOnly();
    }


    /**
     * A null value clears the text instead of calling formatValue, so formatValue never receives
     * null from here.
     */
    protected void showValue( T value ) {
        setValueText( value != null ? formatValue( value ) : "" );
    }

    protected abstract T parseValue( String val );


    public String getValueString() {
        T val = readValue();
        // Returns null when readValue returns null, while showValue shows an empty string for the
        // same case.
        return val != null ? formatValue( val ) : null;
    }

    protected abstract String formatValue( T value );


    public void setValueText( String text ) {
        TextView text_view = getValueView();
        if( text_view != null ) {
            text_view.setText( text );
        }
    }


    public void setVisible( boolean value ) {
        visible = value;
        // The flag is stored first because refreshVisibility reads it.
        refreshVisibility();
    }


    protected void refreshVisibility() {
        if( editButton != null ) {
            // hide "Edit" if value is shown
            editButton.setVisibility( visible && valueView != null ? View.GONE : View.VISIBLE );
        }
        // The value text follows visible. For example, visible=true with a value view shows the
        // text and hides the edit button; visible=false hides the text and shows the edit button.
        if( valueView != null ) {
            valueView.setVisibility( visible ? View.VISIBLE : View.GONE );
        }

        LabelHolder labelHolder = getLabelHolder();

        // The label gap is reapplied only for indented rows; other rows keep whatever padding they
        // have.
        if( labelHolder != null && indented ) {
            labelHolder.applyGap();
        }
    }


    boolean isShowing() {
        return getShown();
    }


    public void setEnabled( boolean isEnabled ) {
        enabled = isEnabled;
        // Only the edit button is enabled or disabled; the label and the value text are left
        // untouched.
        if( editButton != null ) {
            editButton.setEnabled( isEnabled );
        }
    }


    public void setShown( boolean isShown ) {
        shown = isShown;
        // GONE hides the whole row so that it takes no layout space.
        rowView.setVisibility( isShown ? View.VISIBLE : View.GONE );
    }

    /**
     * Wraps the row's label text view and reads the row's compact flag and value through the
     * enclosing OrderRow.
     */
    public class LabelHolder {
        private TextView textView;

        public LabelHolder( TextView textView ) {
            this.textView = textView;
        }

        public void setText( CharSequence text ) {
            textView.setText( text );
        }

        public CharSequence getText() {
            return textView.getText();
        }

        /**
         * Sets the click listener unless the row is highlighted as invalid
         *
         * @param clickListener - callback that should be launched in case if user clicks on the control
         */
        public void setClickListener( View.OnClickListener clickListener ) {
            // isValidValue is true when the row is highlighted as invalid, so a highlighted label
            // keeps its current listener.
            if( !isValidValue() ) {
                textView.setOnClickListener( clickListener );
            }
        }

        public void setEnabledState( boolean disabled ) {
            // a label highlighted as invalid stays enabled
            textView.setEnabled( !disabled || isValidValue() );
        }

        private void bindDisabled( View.OnClickListener clickListener ) {
            // Called only by the constructor. The label starts disabled but holds a click listener
            // that shows the error dialog, and applyHighlight later enables it when the row is
            // highlighted.
            textView.setOnClickListener( clickListener );
            textView.setEnabled( false );
        }

        private void applyGap() {
            // Compact rows get the extra gap above and below the label, other rows get zero; left
            // and right padding are kept.
            int pad = compact ? getExtraGap() : 0;
            textView.setPadding( textView.getPaddingLeft(), pad, textView.getPaddingRight(), pad );
        }

        private void applyHighlight( boolean isHighlighted ) {
            // A highlighted label is enabled and shown in bold italic red; otherwise it is
            // disabled and shown as normal text in the secondary colour.
            textView.setEnabled( isHighlighted );
            textView.setTypeface( null, isHighlighted ? Typeface.ITALIC | Typeface.BOLD : Typeface.NORMAL );
            textView.setTextColor( ViewUtils.resolveColor( textView.getContext(),
                    isHighlighted ? AppResources.TextColorIds.common_red_100 : AppResources.TextColorIds.secondary_text ) );
        }
    }


    protected int getExtraGap() {
        return ResourceStrings.getDimensionPixelSize( AppResources.DimenIds.order_entry_row_extra_gap_simplified_view );
    }


    public int getUnsetId() {
        return Integer.MAX_VALUE;
    }


    /**
     * Id of the view that receives focus, or Integer.MAX_VALUE for none
     */
    protected int getRowId() {
        // The sentinel means the row has no focus view, so focusRow does nothing.
        return Integer.MAX_VALUE;
    }


    public void setValue( T val ) {
        // The field is set before updateValue runs, so applyValue overrides already see the new
        // value through getValue.
        this.value = val;
        updateValue( val );
    }


    protected void updateValue( T val ) {
        showValue( val );
        // The text is shown before applyValue runs.
        applyValue( val );
    }


    protected abstract void applyValue( T val );


    public abstract T readValue();


    protected void focusRow() {
        if( focusView != null ) {
            focusView.requestFocus();
        }
    }


    public void dismissDialog() {
        getDialogHelper().dismiss();
    }


    /**
     * Checks the current value and updates the highlighting of the row
     */
    protected void updateValidity() {
        T val = readValue();
        boolean is_acceptable = isAcceptable( val );
        // The highlighting follows the value from readValue, which may differ from the stored
        // value.
        applyValidity( is_acceptable );
    }


    protected void applyValidity( boolean is_acceptable ) {
        LabelHolder labelHolder = getLabelHolder();
        // A row without a label, or with no row view, gets no highlighting at all.
        if( rowView != null && labelHolder != null ) {
            // The label and the background use different tests. An unacceptable value always tints
            // the background, but the label turns red only when needsHighlight also finds the rule
            // id.
            labelHolder.applyHighlight( needsHighlight( is_acceptable ) );
            rowView.setBackgroundColor( ResourceStrings.getColor( is_acceptable ?
                    AppResources.ColorIds.transparent_black :
                    AppResources.ColorIds.order_entry_invalid_row_background ) );
        }
    }


    /**
     * Whether tapping the row selects it; editable rows that open their own editor return false.
     */
    public boolean isSelectable() {
        return true;
    }

    public boolean isAcceptable( T value ) {
        return true;
    }


    /**
     * Returns true, if the field is highlighted as invalid
     *
     * @return true, if the field is highlighted as invalid
     */
    protected boolean isValidValue() {
        // Goes through needsHighlight, so it is true only for an unacceptable value that the order
        // rules flag.
        T v = readValue();
        boolean is_acceptable = isAcceptable( v );
        return needsHighlight( is_acceptable );
    }

    protected boolean needsHighlight( boolean is_acceptable ) {
        // Acceptable values are never highlighted.
        if( is_acceptable ) {
            return false;
        }

        ContractOrder order = getOrderData();
        OrderRulesHolder rulesHolder = null;
        if( order != null ) {
            rulesHolder = order.getRulesHolder();
        }
        Set<Integer> ids = null;
        if( rulesHolder != null ) {
            ids = rulesHolder.getHighlightIds();
        }

        // Example: with rule highlight ids {3, 7} and a default spec id of 7, an unacceptable
        // value is highlighted; with no order data, no rules holder or no id set, it is not. The
        // base getOrderData returns null, so only rows that override it can be highlighted.
        return ids != null && ids.contains( getDefaultSpec().getId() );
    }


    protected String getErrorMessage() {
        return null;
    }

    protected ContractOrder getOrderData() {
        return null;
    }

    public void onRefresh() {
    }

    public static String normalizeText( String s ) {
        // Input that AppLog.isNotEmpty rejects becomes "", a lone space is returned untouched, and
        // anything else is trimmed, so "  12 " becomes "12".
        if( AppLog.isNotEmpty( s ) ) {
            if( !AppLog.areEqual( " ", s ) ) {
                s = s.trim();
            }
        } else {
            s = "";
        }
        return s;
    }



    public interface ValueListener {
        void onChange( Object entry, Object value );

        /**
         * Shared listener that ignores every change, for rows that need no callback.
         */
        ValueListener NO_OP = new ValueListener() {
            @Override public void onChange( Object entry, Object value ) {
            }
        };
    }

    /**
     * Holds an active flag that starts true. The class does not check the flag itself, so each
     * onChange implementation decides whether to skip its work while deactivated.
     */
    public abstract static class ToggleListener implements ValueListener {
        private boolean active = true;

        protected boolean isActive() {
            return active;
        }

        public void deactivate() {
            active = false;
        }

        public void activate() {
            active = true;
        }
    }


    /**
     * Listener that receives an entry and two values
     */
    public interface ThreeArgListener extends ValueListener {
        void accept( Object entry, Object value1, Object value2 );
    }


    /**
     * Minimal host for the default dialog helper: it has no container, anchor or bounds, is not
     * full screen, and does nothing on attach or show. Only dialog reset is forwarded to the row.
     */
    protected class ActivityDialogHost implements RowDialogHelper.RowDialogHost {

        private final Activity activity;

        public ActivityDialogHost( Activity activity ) {
            this.activity = activity;
        }

        @Override public ViewGroup getContainer() {
            return null;
        }

        @Override public boolean isFullScreen() {
            return false;
        }

        @Override public View getAnchor() {
            return null;
        }


        @Override public Activity getActivity() {
            return activity;
        }

        @Override public View getRowView() {
            // Returns the enclosing row's view, which RowDialogHelper marks selected while a
            // dialog is attached.
            return rowView;
        }

        @Override public void onDialogReset() {
            // Lets subclasses react through onDialogReset after the helper has cleared its dialog.
            OrderRow.this.onDialogReset();
        }

        @Override public void onDialogAttached( Dialog dialog ) {
        }

        @Override public void onDialogShown() {
        }

        @Override public Rect getBounds() {
            return null;
        }
    }
}
