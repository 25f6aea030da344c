/*
 * Renders a collapsible panel that lists comparable bonds for an order, with one inflated row per
 * bond. After the panel view is created, bindBonds clears the holder and rebuilds the rows from a
 * ComparableBonds snapshot. It hides the panel when the list is empty. Each row shows symbol,
 * description, last trade and a price line coloured by the order side, and tapping a row opens the
 * contract details screen for that bond.
 */
package atws.activity.orders;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import trading.ComparableBonds;

import utils.AppLog;

import atws.app.R;
import atws.shared.activity.extras.ActivityExtras;
import atws.shared.app.AppHolder;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.ExpandablePanel;
import atws.shared.util.ViewUtils;

import messages.fields.FieldKeys;

import java.util.List;

public class ComparableBondsView extends ExpandablePanel {

    /**
     * Assigned in onViewCreated, so bindBonds must not run before the panel view has been created,
     * or this is still null.
     */
    private LinearLayout comparableBondsHolder;
    private final LayoutInflater inflater;
    private final Context context;
    /**
     * Both theme colours are resolved once in the constructor. Red marks the price row for a buy
     * and blue marks it for a sell.
     */
    private final int blueColor;
    private final int redColor;

    public ComparableBondsView( Context context, View parent, int imageId, int textId, String headerText, boolean visible ) {
        super( parent, imageId, textId, headerText, visible );
        this.context = context;
        this.inflater = LayoutInflater.from( context );
        redColor = ViewUtils.resolveColor( this.context, R.attr.common_red_100 );
        blueColor = ViewUtils.resolveColor( this.context, R.attr.buy_blue_100 );
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        initViews();
        comparableBondsHolder = (LinearLayout) getView().findViewById( R.id.comparable_bonds_holder );
    }

    /**
     * A null snapshot is ignored, which leaves the previous rows and visibility untouched.
     * Otherwise all rows are removed first, so repeated calls replace the list instead of
     * appending to it. Only 'B' counts as buy; any other side character is treated as sell.
     */
    public void bindBonds( final ComparableBonds bonds, char side ) {
        if( bonds != null ) {
            comparableBondsHolder.removeAllViews();
            List<ComparableBonds.ComparableBond> bondList = bonds.getBonds();
            getView().setVisibility( bondList.size() > 0 ? View.VISIBLE : View.GONE );
            for( final ComparableBonds.ComparableBond bond: bondList ) {
                // attachToRoot is false, so the row takes layout params from the holder but is
                // only added after bindBondItem has filled it.
                View bondView = inflater.inflate( R.layout.comparable_bond_item, comparableBondsHolder, false );
                bindBondItem( bond, bondView, side );
                comparableBondsHolder.addView( bondView );
            }
        }
    }

    private void bindBondItem( final ComparableBonds.ComparableBond bond, View bondView, char side ) {
        // a buy order is compared against asks, a sell order against bids
        boolean isBuy = 'B' == side;
        TextView description = (TextView) bondView.findViewById( R.id.title );
        TextView descriptionSub = (TextView) bondView.findViewById( R.id.description );
        TextView lastPrice = (TextView) bondView.findViewById( R.id.last );
        TextView bidAsk = (TextView) bondView.findViewById( R.id.bid_ask );

        // Symbol and symbol details are concatenated with no separator between them.
        description.setText( AppLog.displayValue( bond.getValue( FieldKeys.SYMBOL ) ) + AppLog.displayValue( bond.getValue( FieldKeys.SYMBOL_DETAILS ) ) );
        descriptionSub.setText( bond.getValue( FieldKeys.DESCRIPTION ) );

        StringBuilder b = new StringBuilder();
        // Builds the label, ": ", the price and then the size, inserting "(exchange) " only when
        // an exchange is present. For example, price 101.5, exchange X and size 10 give "<LAST>:
        // 101.5 (X) 10".
        b.append( ResourceStrings.getString( R.string.LAST ) ).append( ":" ).append( " " ).
                append( AppLog.displayValue( bond.getLastPrice() ) ).append( " " );
        if( AppLog.isNotEmpty( bond.getLastExchange() ) ) {
            b.append( "(" ).append( AppLog.displayValue( bond.getLastExchange() ) ).append( ")" ).append( " " );
        }
        b.append( AppLog.displayValue( bond.getLastSize() ) );
        lastPrice.setText( b.toString() );

        // The price row needs a price on the side the order is compared against. Otherwise a
        // side-specific placeholder is shown.
        if( isBuy ? (bond.getAsk() != null) : (bond.getBid() != null) ) {
            b = new StringBuilder();
            b.append( isBuy ? ResourceStrings.getString( R.string.ASK ) : ResourceStrings.getString( R.string.BID ) ).
                    append( ":" ).append( " " );
            // Records where the values start, so the coloured span below covers the bid@ask text
            // and any exchange but leaves the label uncoloured.
            int index = b.length();
            // Both bid and ask are written whichever side was checked above. The unchecked one may
            // be null and is passed through displayValue.
            b.append( AppLog.displayValue( bond.getBid() ) ).append( "@" ).append( AppLog.displayValue( bond.getAsk() ) );
            if( AppLog.isNotEmpty( bond.getAskExchange() ) ) {
                b.append( " " ).append( "(" ).append( AppLog.displayValue( bond.getAskExchange() ) ).append( ")" );
            }
            String textString = b.toString();
            SpannableString text = new SpannableString( textString );
            text.setSpan( new ForegroundColorSpan( isBuy ? redColor : blueColor ), index, textString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
            bidAsk.setText( text );
        } else {
            bidAsk.setText( isBuy ? ResourceStrings.getString( R.string.NO_ASKS ) : ResourceStrings.getString( R.string.NO_BIDS ) );
        }

        bondView.setOnClickListener( new View.OnClickListener() {
            @Override public void onClick( View view ) {
                // Only conid, security type and symbol are filled in; every other extra is null.
                ActivityExtras activityExtras = new ActivityExtras( bond.getConId(), null, null, bond.
                        getValue( FieldKeys.SEC_TYPE ), null, null, bond.getValue( FieldKeys.SYMBOL ), null, null, null, null );
                // Launched from the context given to the constructor.
                Intent intent = new Intent( context, AppHolder.instance().contractDetailsActivity() );
                intent.putExtra( "atws.contractdetails.data", activityExtras );
                context.startActivity( intent );
            }
        } );
    }
}
