/*
 * Shows direct-debit data as a RecyclerView list that uses a different row layout for each kind of
 * item. Each data item reports its own view type, and createItemViewHolder maps that type to a
 * nested holder class. The holder's bind casts the item to the type its row expects: a
 * transaction, a status, an enroll event or an account. Some row controls select positions in the
 * adapter, and others re-fire the row click, which reaches the ItemClickListener given to
 * setItemClickListener. Dismissing or swiping an enroll row removes it and then notifies the
 * SelectionListener. DirectDebitItemDecoration also reads the view-type constants to decide where
 * dividers go.
 */
package atws.activity.ibkey.directdebit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import atws.app.R;
import atws.directdebit.transaction.AbstractTransaction;
import atws.directdebit.transaction.DdAccount;
import atws.directdebit.transaction.DdActionEvent;
import atws.ibkey.directdebit.transaction.DdEnrollEvent;
import atws.shared.ui.BaseListAdapter;
import atws.shared.ui.SelectionAdapter.ItemClickListener;
import atws.shared.ui.ItemListAdapter;
import atws.shared.ui.BaseListAdapter.BaseViewHolder;
import atws.shared.ui.component.ChevronView;
import atws.shared.util.ViewUtils;

/**
 * The generic D only types the stored click listener. Items are read untyped through getDataItem
 * and cast separately for each kind of row.
 */
public class DirectDebitAdapter<D extends DdActionEvent> extends ItemListAdapter {

  private final LayoutInflater inflater;
  /**
   * Optional; when it is null, removing an enroll row notifies no one.
   */
  private SelectionListener selectionListener;
  /**
   * Kept alongside the copy given to the superclass so that onItemClicked can reach it. It stays
   * null until setItemClickListener is called, and row clicks do nothing before then.
   */
  private ItemClickListener<D> listener;
  private final int negativeColor;
  private final int positiveColor;
  private final int secondaryTextColor;

  /**
   * Called after selectItem has removed a row, so the listener already sees the shorter list.
   */
  public interface SelectionListener {
    void onSelectionChanged();
  }
  
  /**
   * The theme colors are resolved once per adapter and then handed to every request and check
   * holder, so binding a row needs no theme lookup.
   */
  public DirectDebitAdapter( Context context ) {
    inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    negativeColor = ViewUtils.resolveColor( context, R.attr.negative );
    positiveColor = ViewUtils.resolveColor( context, R.attr.positive );
    secondaryTextColor = ViewUtils.resolveColor( context, R.attr.secondary_text );
  }


  /**
   * Values returned by DdActionEvent.getViewType(). Each one needs a case in createItemViewHolder,
   * or creating that row throws. Changing a value also changes which neighbouring rows
   * DirectDebitItemDecoration separates with a divider.
   */
  public static final int ENROLL_VIEW_TYPE = 5;
  public static final int EMPTY_VIEW_TYPE = 7;
  public static final int ACCOUNT_GROUP_VIEW_TYPE = 0;
  public static final int LOAD_MORE_VIEW_TYPE = 6;
  public static final int REQUEST_UPDATING_VIEW_TYPE = 4;
  public static final int REQUEST_UPDATABLE_VIEW_TYPE = 3;
  public static final int CHECK_UPDATABLE_VIEW_TYPE = 9;
  public static final int REQUEST_CONSTANT_VIEW_TYPE = 1;
  public static final int CHECK_UPDATING_VIEW_TYPE = 10;
  public static final int EXPANSION_DETAILS_VIEW_TYPE = 8;

  @Override
  public int getItemViewType( int pos ) {
    // Every data item, account headers included, must be a DdActionEvent, because this cast runs
    // for each position.
    return ( (DdActionEvent) getDataItem( pos ) ).getViewType();
  }

  /**
   * A type value with no case falls through to the IllegalArgumentException below. The five
   * request and check holders receive the three resolved colors as their last three int arguments,
   * and RequestViewHolder passes those ints on to the transaction getters.
   */
  public BaseViewHolder createItemViewHolder( ViewGroup parent, int viewType ) {
    switch( viewType ) {
      case ACCOUNT_GROUP_VIEW_TYPE:
        return new AccountGroupViewHolder( parent, inflater, this );
      case REQUEST_CONSTANT_VIEW_TYPE:
        return new RequestConstantViewHolder(
            parent, inflater, this, negativeColor, positiveColor, secondaryTextColor  );
      case REQUEST_UPDATABLE_VIEW_TYPE:
        return new RequestUpdatableViewHolder(
            parent, inflater, this, negativeColor, positiveColor, secondaryTextColor );
      case REQUEST_UPDATING_VIEW_TYPE:
        return new RequestUpdatingViewHolder(
            parent, inflater, this, negativeColor, positiveColor, secondaryTextColor );
      case CHECK_UPDATABLE_VIEW_TYPE:
        return new CheckUpdatableViewHolder(
            parent, inflater, this, negativeColor, positiveColor, secondaryTextColor );
      case CHECK_UPDATING_VIEW_TYPE:
        return new CheckUpdatingViewHolder(
            parent, inflater, this, negativeColor, positiveColor, secondaryTextColor );
      case ENROLL_VIEW_TYPE:
        return new EnrollViewHolder( parent, inflater, this );
      case EMPTY_VIEW_TYPE:
        return new EmptyViewHolder( parent, inflater, this );
      case LOAD_MORE_VIEW_TYPE:
        return new LoadMoreViewHolder( parent, inflater, this );
      case EXPANSION_DETAILS_VIEW_TYPE:
        return new ExpansionViewHolder( parent, inflater, this );
    }
    throw new IllegalArgumentException( "IbKeyDdDataItemAdapter.onCreateViewHolder() is called with an unknown viewType = " + viewType );
  }

  /**
   * All holder creation goes through createItemViewHolder, so overriding that one method changes
   * every kind of row.
   */
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
    return createItemViewHolder( parent, viewType );
  }


  /**
   * Base for every transaction row. It looks up the bank, info and amount views and fills them
   * from an AbstractTransaction, passing the three ints fixed at construction to each getter.
   */
  public static abstract class RequestViewHolder extends BaseViewHolder {
    final TextView infoTextView;
    private final TextView bankTextView;
    private final TextView amountTextView;
    private final int infoIndex;
    private final int amountIndex;
    private final int bankIndex;

    public RequestViewHolder( View view, BaseListAdapter listener, int infoIndex, int amountIndex, int bankIndex ) {
      super( view, listener );
      this.infoIndex = infoIndex;
      this.amountIndex = amountIndex;
      this.bankIndex = bankIndex;

      bankTextView = itemView.findViewById( R.id.bankTextView );
      infoTextView = itemView.findViewById( R.id.infoTextView );
      amountTextView = itemView.findViewById( R.id.amountTextView );
    }

    /**
     * Items bound to these rows must be AbstractTransaction instances, or this cast throws
     * ClassCastException.
     */
    @Override
    public void bind( Object item ) {
      bindTransaction( ( AbstractTransaction ) item );
    }

    /**
     * Subclasses override this method and call super first, then fill the extra views their own
     * layouts add.
     */
    public void bindTransaction( AbstractTransaction item ) {
      bankTextView.setText( item.getStatusLabel( bankIndex ) );
      infoTextView.setText( item.getColoredStatus( infoIndex, bankIndex ) );
      amountTextView.setText( item.getFormattedText( amountIndex, bankIndex ) );
    }
  }

  /**
   * Row with a month and day block and a chevron. The layout-taking constructor lets subclasses
   * inflate a different layout, which must contain the same view ids.
   */
  public static class RequestConstantViewHolder extends RequestViewHolder {
    private final TextView monthTextView;
    private final TextView dayTextView;

    final ChevronView chevronView;

    public RequestConstantViewHolder( int layoutResId, ViewGroup parent, LayoutInflater inflater, BaseListAdapter listener, int infoIndex, int amountIndex, int bankIndex ) {
      super( inflater.inflate( layoutResId, parent, false ), listener, infoIndex, amountIndex, bankIndex );
      monthTextView = itemView.findViewById( R.id.monthTextView );
      dayTextView = itemView.findViewById( R.id.dayTextView );
      chevronView = itemView.findViewById( R.id.detailsChevronView );
    }

    public RequestConstantViewHolder( ViewGroup parent, LayoutInflater inflater, BaseListAdapter listener, int infoIndex, int amountIndex, int bankIndex ) {
      this( R.layout.ibkey_directdebit_recyclerview_request_constant, parent, inflater, listener, infoIndex, amountIndex, bankIndex );
    }

    @Override
    public void bindTransaction( AbstractTransaction item ) {
      super.bindTransaction( item );
      monthTextView.setText( item.getMonthName() );
      dayTextView.setText( item.getDayOfMonth() );

      // The chevron shows only when the transaction has at least one status entry. For example, a
      // getStateCount() of 2 shows it, while 0 hides it and also frees its space.
      chevronView.setVisibility( item.getStateCount() > 0 ? View.VISIBLE : View.GONE );
    }
  }

  /**
   * Uses the request-constant layout, but the info text and the chevron select this row, and a
   * click on the whole row goes to the adapter's item click listener.
   */
  public static class CheckUpdatableViewHolder extends RequestConstantViewHolder {
    @Override
    public void bind( Object item ) {
      bindTransaction( ( AbstractTransaction ) item );
    }
    public CheckUpdatableViewHolder( ViewGroup parent, LayoutInflater inflater, BaseListAdapter listener, int infoIndex, int amountIndex, int bankIndex ) {
      super( parent, inflater, listener, infoIndex, amountIndex, bankIndex );

      View.OnClickListener infoClickListener = new View.OnClickListener() {
        @Override
        public void onClick( View view ) {
          // A holder whose row is being removed, or has not been laid out yet, reports
          // NO_POSITION, so the click is dropped instead of selecting index -1.
          final int position = getAdapterPosition();
          if( position != RecyclerView.NO_POSITION ) {
            adapter.selectPositions( new int[]{position} );
          }
        }
      };
      infoTextView.setOnClickListener( infoClickListener );
      chevronView.setOnClickListener( infoClickListener );
    }

    @Override
    public void bindTransaction( AbstractTransaction item ) {
      super.bindTransaction( item );
      // With no status entries, the info text and the chevron stop reacting to clicks, which
      // matches the chevron being hidden by the superclass.
      boolean clickable = item.getStateCount() > 0;
      infoTextView.setClickable( clickable );
      chevronView.setClickable( clickable );
    }

    @Override
    protected void handleClick() {
      ( (DirectDebitAdapter) adapter ).onItemClicked( getAdapterPosition(), secondaryView );
    }
  }

  /**
   * Binds exactly like the constant row but inflates its own layout, and it adds no click handling
   * of its own.
   */
  public static class CheckUpdatingViewHolder extends RequestConstantViewHolder {
    public CheckUpdatingViewHolder( ViewGroup parent, LayoutInflater inflater, BaseListAdapter listener, int infoIndex, int amountIndex, int bankIndex ) {
      super( R.layout.ibkey_directdebit_recyclerview_check_updating, parent, inflater, listener, infoIndex, amountIndex, bankIndex );
    }
  }

  /**
   * Row with a formatted date and a review button.
   */
  public static class RequestUpdatableViewHolder extends RequestViewHolder {
    private final TextView dateTextView;

    @Override
    public void bind( Object item ) {
      bindTransaction( ( AbstractTransaction ) item );
    }

    public RequestUpdatableViewHolder( ViewGroup parent, LayoutInflater inflater, BaseListAdapter listener, int infoIndex, int amountIndex, int bankIndex ) {
      this( R.layout.ibkey_directdebit_recyclerview_request_updatable, parent, inflater, listener, infoIndex, amountIndex, bankIndex );
    }

    /**
     * Private, but still reachable from RequestUpdatingViewHolder, because both classes are nested
     * in the same top-level class.
     */
    private RequestUpdatableViewHolder( int layoutId, ViewGroup parent, LayoutInflater inflater, BaseListAdapter listener, int infoIndex, int amountIndex, int bankIndex ) {
      super( inflater.inflate( layoutId, parent, false ), listener, infoIndex, amountIndex, bankIndex );

      dateTextView = itemView.findViewById( R.id.dateTextView );

      itemView.findViewById( R.id.reviewButton ).setOnClickListener( new View.OnClickListener() {
        @Override
        public void onClick( View view ) {
          // Re-fires the row click, so pressing the button behaves exactly like tapping the row.
          itemView.performClick();
        }
      } );

    }

    @Override
    public void bindTransaction( AbstractTransaction item ) {
      super.bindTransaction( item );
      dateTextView.setText( item.getFormattedDate() );
    }
  }

  /**
   * Differs from its parent only in the layout it inflates, which must contain the same ids,
   * reviewButton included.
   */
  public static class RequestUpdatingViewHolder extends RequestUpdatableViewHolder {
    public RequestUpdatingViewHolder( ViewGroup parent, LayoutInflater inflater, BaseListAdapter listener, int infoIndex, int amountIndex, int bankIndex ) {
      super( R.layout.ibkey_directdebit_recyclerview_request_updating, parent, inflater, listener, infoIndex, amountIndex, bankIndex );
    }
  }

  /**
   * Details row under a transaction, bound to one TransactionStatus. It shows the status message
   * and the date of the transaction that owns the status.
   */
  public static class ExpansionViewHolder extends BaseViewHolder {
    private final TextView detailsTextView;
    private final TextView monthTextView;
    private final TextView dayTextView;

    @Override
    public void bind( Object item ) {
      bindDetails( ( AbstractTransaction.TransactionStatus ) item );
    }

    public ExpansionViewHolder( ViewGroup parent, LayoutInflater inflater, BaseListAdapter listener ) {
      super( inflater.inflate( R.layout.ibkey_directdebit_recyclerview_expansion, parent, false ), listener );
      detailsTextView = itemView.findViewById( R.id.detailsTextView );
      monthTextView = itemView.findViewById( R.id.monthTextView );
      dayTextView = itemView.findViewById( R.id.dayTextView );
    }

    @Override
    protected void handleClick() {
      // a click on the details row is passed on to the row above it
      adapter.selectPositions( new int[]{getAdapterPosition() - 1} );

    }

    public void bindDetails( AbstractTransaction.TransactionStatus item ) {
      detailsTextView.setText( item.getMessage() );
      monthTextView.setText( item.getOwner().getMonthName() );
      dayTextView.setText( item.getOwner().getDayOfMonth() );
    }
  }

  /**
   * All of this row's content comes from its layout. bind still casts the item, so it must be a
   * DdActionEvent.
   */
  public static class EmptyViewHolder extends BaseViewHolder {
    @Override
    public void bind( Object item ) {
      bindEmpty( ( DdActionEvent ) item );
    }

    public EmptyViewHolder( ViewGroup parent, LayoutInflater inflater, BaseListAdapter listener ) {
      super( inflater.inflate( R.layout.ibkey_directdebit_recyclerview_empty, parent, false ), listener );
    }

    public void bindEmpty( DdActionEvent item ) {}
  }

  /**
   * All of this row's content comes from its layout. bind still casts the item, so it must be a
   * DdActionEvent.
   */
  public static class LoadMoreViewHolder extends BaseViewHolder {

    @Override
    public void bind( Object item ) {
      bindLoadMore( ( DdActionEvent ) item );
    }

    public LoadMoreViewHolder( ViewGroup parent, LayoutInflater inflater, BaseListAdapter listener ) {
      super( inflater.inflate( R.layout.ibkey_directdebit_recyclerview_loadmore, parent, false ), listener );
    }

    public void bindLoadMore( DdActionEvent item ) {}
  }

  /**
   * Enrollment prompt. The manage button counts as a row click, while the dismiss icon and a swipe
   * both remove the row through selectItem.
   */
  public static class EnrollViewHolder extends BaseViewHolder {
    private final TextView contentTextView;

    public EnrollViewHolder( ViewGroup parent, LayoutInflater inflater, DirectDebitAdapter listener ) {
      super( inflater.inflate( R.layout.ibkey_directdebit_recyclerview_enroll, parent, false ), listener );

      contentTextView = itemView.findViewById( R.id.contentTextView );

      itemView.findViewById( R.id.manageButton ).setOnClickListener( new View.OnClickListener() {
        @Override
        public void onClick( View view ) {
          itemView.performClick();
        }
      } );

      itemView.findViewById( R.id.dismissImageView ).setOnClickListener( new View.OnClickListener() {
        @Override
        public void onClick( View view ) {
          ( ( DirectDebitAdapter ) adapter ).selectItem( getAdapterPosition() );
        }
      } );

    }

    @Override
    public void bind( Object item ) {
      bindEnroll( ( DdEnrollEvent ) item );
    }

    /**
     * The text depends only on whether the event covers one enrollment or several.
     */
    public void bindEnroll( DdEnrollEvent item ) {
      contentTextView.setText(
          item.isSingle()
              ? R.string.IBKEY_DIRECTDEBIT_ENROLL_SINGLE
              : R.string.IBKEY_DIRECTDEBIT_ENROLL_MULTIPLE );
    }

    /**
     * The value 12 is ItemTouchHelper.LEFT (4) plus ItemTouchHelper.RIGHT (8).
     */
    @Override
    public int getSwipeFlags() {
      // no drag, swipe left or right
      return ItemTouchHelper.Callback.makeMovementFlags( 0, 12 );
    }

    /**
     * The direction is ignored: a swipe either way removes the row, just as the dismiss icon does.
     */
    @Override
    public void onSwiped( int direction ) {
      ((DirectDebitAdapter)adapter).selectItem( getAdapterPosition() );
    }
  }

  /**
   * The layout's root view is itself the TextView, so the constructor's cast fails if that layout
   * ever gains a wrapper.
   */
  public static class AccountGroupViewHolder extends BaseViewHolder {
    private final TextView textView;

    @Override
    public void bind( Object item ) {
      bindAccountGroup( ( DdAccount ) item );
    }

    public AccountGroupViewHolder( ViewGroup parent, LayoutInflater inflater, BaseListAdapter listener ) {
      super( inflater.inflate( R.layout.ibkey_directdebit_recyclerview_account_group, parent, false ), listener );
      textView = ( (TextView) itemView );
    }

    public void bindAccountGroup( DdAccount item ) {
      textView.setText( item.getDisplayName() );
    }
  }

  /**
   * The raw ItemClickListener is stored unchecked as an ItemClickListener<D>.
   */
  @Override
  public void setItemClickListener( ItemClickListener listener ) {
    super.setItemClickListener( listener );
    this.listener = listener;
  }

  public void setSelectionListener( SelectionListener selectionListener ) {
    this.selectionListener = selectionListener;
  }

  /**
   * Ignores NO_POSITION. Otherwise it removes the item first and then notifies the selection
   * listener, if one is set.
   */
  private void selectItem( int position ) {
    if( position != RecyclerView.NO_POSITION ) {
      removeItem( position );
      if( selectionListener != null ) {
        selectionListener.onSelectionChanged();
      }
    }
  }

  /**
   * Looks up the item at the given position and passes it, with the clicked view, to the listener.
   * Nothing happens for NO_POSITION or before a listener is set.
   */
  private void onItemClicked( int position, View v ) {
    if( position != RecyclerView.NO_POSITION && listener != null ) {
      DdActionEvent ddData = (DdActionEvent) getDataItem( position );
      ( (ItemClickListener) listener ).onItemClick( this, ddData, v );
    }
  }
}
