/*
 * A drop-down order row for picking a decision maker from the shared DecisionMakers.INSTANCE
 * registry. Text becomes a value by id lookup, and a value is shown by its label. bindOrder seeds
 * the selection from an OrderView and falls back to the registry default. onRefresh hides the
 * whole row while the registry lists no entries. The private adapter draws items of the
 * DECISION_MAKER view type with a separator layout and that type's fixed text, and tapping that
 * text reopens the drop-down.
 */
package atws.shared.activity.order;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import utils.AppLog;
import app.orders.DecisionMakers;
import app.orders.OrderView;
import atws.shared.AppResources;
import atws.shared.resources.ResourceStrings;

import java.util.ArrayList;
import java.util.List;

public abstract class DecisionMakersRow extends DropDownParamItem<DecisionMakers.DecisionMaker> {
    @Override protected DecisionMakers.DecisionMaker parseValue( String val ) {
        return findDecisionMaker( val );
    }


    @Override protected String formatValue( DecisionMakers.DecisionMaker value ) {
        return labelOf( value );
    }

    /**
     * Ignores the text: defaultDecisionMaker returns DecisionMakers.NONE for any input unless a
     * subclass overrides it.
     */
    @Override protected Object toValue( String text ) {
        return defaultDecisionMaker( text );
    }

    private static class DecisionMakersAdapter extends DropDownField.DropDownAdapter<DecisionMakers.DecisionMaker> {
        public DecisionMakersAdapter( Context context, int resourceId, List<DecisionMakers.DecisionMaker> objects,
                DropDownField<DecisionMakers.DecisionMaker> field ) {
            super( context, resourceId, objects, field );
        }


        @Override public View getView( int position, View view, ViewGroup parent ) {
            // Only the DECISION_MAKER view type gets the custom layout; every other type is built
            // by the base adapter.
            if( getItemViewType( position ) == OrderFieldType.DECISION_MAKER.getValue() ) {
                if( view == null ) {
                    // A recycled view is reused as it is, so only its text and click listener are
                    // refreshed below.
                    view = getInflater().inflate( AppResources.LayoutIds.order_entry_spinner_item_with_separator, null );
                }
                TextView textView = (TextView) view.findViewById( AppResources.IdRes.text1 );
                textView.setText( textAt( position ) );
                textView.setOnClickListener( new View.OnClickListener() {
                    @Override public void onClick( View v ) {
                        getField().openDropDown();
                    }
                } );
                return view;
            }
            return super.getView( position, view, parent );
        }


        @Override public String textAt( int position ) {
            if( getItemViewType( position ) == OrderFieldType.DECISION_MAKER.getValue() ) {
                return OrderFieldType.DECISION_MAKER.getText();
            } else {
                return super.textAt( position );
            }
        }
    }

    protected DecisionMakers.DecisionMaker defaultDecisionMaker( String value ) {
        return DecisionMakers.NONE;
    }

    protected String labelOf( DecisionMakers.DecisionMaker value ) {
        // A null value formats to null rather than to an empty label.
        return value != null ? value.getLabel() : null;
    }


    protected DecisionMakers.DecisionMaker findDecisionMaker( String id ) {
        return DecisionMakers.INSTANCE.findDecisionMaker( id );
    }


    @Override public void bindOrder( Object order ) {
        // The cast assumes an OrderView; any other argument throws ClassCastException.
        Object decisionMaker = ((OrderView) order).getDecisionMaker();
        if( decisionMaker instanceof String ) {
            setValue( findDecisionMaker( (String) decisionMaker ) );
        } else {
            // A decision maker that is not a String falls back to the registry: NONE when the
            // default is the none entry, otherwise the default itself. With an empty registry the
            // current value is left unchanged.
            List<DecisionMakers.DecisionMaker> haltedAccounts = DecisionMakers.INSTANCE.getAll();
            DecisionMakers.DecisionMaker def = DecisionMakers.INSTANCE.getDefault();
            if( !haltedAccounts.isEmpty() ) {
                if( DecisionMakers.DecisionMaker.isNone( def ) ) {
                    setValue( DecisionMakers.NONE );
                } else {
                    setValue( def );
                }
            }
        }
    }


    public DecisionMakersRow( ActivityViewHost source, View rowView, OrderRow.ValueListener listener ) {
        super( source, new ArrayList<DecisionMakers.DecisionMaker>(), rowView, AppResources.IdRes.SpinnerDecisionMakers,
                AppResources.IdRes.TextViewDecisionMakersValue, AppResources.IdRes.SpinnerDecisionMakersLabel, listener );
    }


    @Override public void onRefresh() {
        super.onRefresh();
        // The row is shown only while the registry holds at least one decision maker.
        setShown( !AppLog.isEmptyCollection( DecisionMakers.INSTANCE.getAll() ) );
    }


    @Override protected DropDownField.DropDownAdapter createAdapter( Activity activity, List items, DropDownField field ) {
        return new DecisionMakersAdapter( activity, AppResources.LayoutIds.order_entry_spinner_item_new, items, field );
    }

    /**
     * Shared entry whose label comes from the CHANGE_DEFAULT string resource.
     */
    public static final DecisionMakers.DecisionMaker changeDefault = new DecisionMakers.DecisionMaker( "", ResourceStrings.getString( AppResources.StringKey.CHANGE_DEFAULT ) );

}
