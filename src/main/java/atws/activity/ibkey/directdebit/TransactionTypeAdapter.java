/*
 * Selectable list of transaction types, each made of a bit flag and a display label and shown as a
 * single-TextView row. SelectionAdapter tracks the selected rows through getItem and positionOf.
 * getSelectionFlags then ORs the flags of all selected types into one mask; for example, types
 * with flags 1 and 4 give 5.
 */
package atws.activity.ibkey.directdebit;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import atws.activity.ibkey.IbKeyActivity;
import atws.app.R;
import atws.shared.ui.BaseListAdapter;
import atws.shared.ui.SelectionAdapter;

import java.util.List;

public class TransactionTypeAdapter extends SelectionAdapter {

  public static class TransactionType {
    /**
     * Bit flags; positionOf treats two types with equal flags as the same item.
     */
    public int flags;
    public String label;
  }

  private LayoutInflater inflater;
  private TransactionType[] types;

  @Override
  public int positionOf( Object item ) {
    return indexOfType( ( TransactionType ) item );
  }

  /**
   * Returns the first index whose flags equal the given type's flags, or NO_POSITION when the type
   * is null or nothing matches.
   */
  public int indexOfType( TransactionType type ) {
    if( type != null ) {
      for( int i = 0; i < types.length; i++ ) {
        final TransactionType filter = types[i];
        if( filter.flags == type.flags ) {
          return i;
        }
      }
    }
    return RecyclerView.NO_POSITION;
  }

  @Override
  public int getItemCount() {
    return types.length;
  }
  
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
    return createDayViewHolder( parent, viewType );
  }

  @Override
  protected Object getItem( int position ) {
    return getTransactionType( position );
  }

  protected TransactionType getTransactionType( int position ) {
    return types[position];
  }

  /**
   * viewType is ignored, because every row uses the same holder.
   */
  public TradesDayViewHolder createDayViewHolder( ViewGroup parent, int viewType ) {
    return new TradesDayViewHolder( parent, LayoutInflater.from( parent.getContext() ), this );
  }

  /**
   * An empty selection returns 0 without logging anything. A null selection logs an error and also
   * returns 0.
   */
  public int getSelectionFlags() {
    int mask = 0;
    final List<TransactionType> selection = getSelectedItems();
    if( selection != null ) {
      for( TransactionType type : selection ) {
        mask |= type.flags;
      }
    } else { 
      IbKeyActivity.LOG.err( "TransactionTypeAdapter.getSelectionFlags() is called while nothing selected. It should not happen." );
    }

    return mask;
  }

  protected TransactionTypeAdapter() {
    super( 0, 0 );
  }

  public static class TradesDayViewHolder extends BaseListAdapter.BaseViewHolder {
    private final TextView labelTextView;

    @Override
    public void bind( Object item ) {
      bindType( ( TransactionType ) item );
    }

    public TradesDayViewHolder( ViewGroup parent, LayoutInflater inflater, SelectionAdapter listener ) {
      super( inflater.inflate( R.layout.trades_day_recycler_view_item, parent, false ), listener );

      // The row layout's root view must be a TextView, or this cast fails.
      labelTextView = ((TextView)itemView);
    }

    public void bindType( TransactionType item ) {
      labelTextView.setText( item.label );
    }
  }
}
