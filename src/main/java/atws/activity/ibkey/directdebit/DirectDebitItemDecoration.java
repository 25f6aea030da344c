/*
 * Draws a horizontal divider above a direct-debit row when the row just above it and the row
 * itself both have view types that allow one. getItemOffsets reserves exactly the divider's
 * intrinsic height above such rows, and onDraw paints the divider into that space, so both methods
 * must use the same hasDividerAbove test. The divider drawable comes from the theme's listDivider
 * attribute. If that attribute is missing, no space is reserved and nothing is drawn.
 */
package atws.activity.ibkey.directdebit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import utils.AppLog;

public class DirectDebitItemDecoration extends RecyclerView.ItemDecoration {
  private Drawable divider;
  /**
   * Only one attribute is requested, so index 0 in the constructor refers to listDivider.
   */
  private static final int[] ATTRS = new int[]{android.R.attr.listDivider};
  /**
   * One Rect is reused for every child in onDraw instead of allocating a new one per child.
   */
  private final Rect bounds = new Rect();

  public DirectDebitItemDecoration( Context context ) {
    TypedArray a = context.obtainStyledAttributes( ATTRS );
    divider = a.getDrawable( 0 );

    if( divider == null ) {
      AppLog.e( "@android:attr/listDivider was not set in the theme used for this IbKeyDdItemDecoration. Please set that attribute all call setDrawable()" );
    }

    // A TypedArray must be recycled once its values have been read.
    a.recycle();
  }

  /**
   * Example: a REQUEST_CONSTANT row (1) above an ACCOUNT_GROUP row (0) gets a divider. An
   * ACCOUNT_GROUP row above anything gets none, since 0 is not an upper type. An EMPTY row (7)
   * never gets one above it, since 7 is not a lower type.
   */
  private boolean hasDividerAbove( int positionOne, int positionTwo, RecyclerView.Adapter adapter ) {
    int typeOne = adapter.getItemViewType( positionOne );
    int typeTwo = adapter.getItemViewType( positionTwo );

    return isUpperDividerType( typeOne ) && isLowerDividerType( typeTwo );
  }

  private boolean hasDividerAbove( View v, RecyclerView parent, RecyclerView.Adapter adapter ) {
    final int position = parent.getChildAdapterPosition( v );

    // Position 0 never gets a divider. A view already removed from the adapter reports NO_POSITION
    // (-1), which also fails this check.
    return position >= 1 && hasDividerAbove( position - 1, position, adapter );
  }

  @Override
  public void onDraw( Canvas c, RecyclerView parent, RecyclerView.State state ) {
    if( parent.getLayoutManager() == null || divider == null ) {
      return;
    }

    final RecyclerView.Adapter adapter = parent.getAdapter();
    if( adapter == null ) {
      return;
    }

    // Restoring in finally stops the clip from leaking into later drawing on this canvas.
    c.save();
    try {
      final int left;
      final int right;
      // With clipToPadding set, the divider spans only the content width and is clipped out of the
      // padding. Otherwise it spans the full width of the list.
      if( parent.getClipToPadding() ) {
        left = parent.getPaddingLeft();
        right = parent.getWidth() - parent.getPaddingRight();
        c.clipRect( left, parent.getPaddingTop(), right, parent.getHeight() - parent.getPaddingBottom() );
      } else {
        left = 0;
        right = parent.getWidth();
      }

      final int childCount = parent.getChildCount();
      for( int i = 0; i < childCount; i++ ) {
        final View child = parent.getChildAt( i );

        if( !hasDividerAbove( child, parent, adapter ) ) {
          continue;
        }

        parent.getDecoratedBoundsWithMargins( child, bounds );
        // Adding translationY keeps the divider attached to a row while that row is being
        // animated.
        final int top = bounds.top + Math.round( child.getTranslationY() );
        final int bottom = top + divider.getIntrinsicHeight();
        divider.setBounds( left, top, right, bottom );
        divider.draw( c );
      }
    } finally {
      c.restore();
    }
  }

  @Override
  public void getItemOffsets( Rect outRect, View view, RecyclerView parent, RecyclerView.State state ) {
    if( divider == null ) {
      outRect.set( 0, 0, 0, 0 );
      return;
    }

    final RecyclerView.Adapter adapter = parent.getAdapter();
    if( adapter == null || !hasDividerAbove( view, parent, adapter ) ) {
      outRect.set( 0, 0, 0, 0 );
      return;
    }

    // The divider's height is reserved only above the row, matching where onDraw paints it.
    outRect.set( 0, divider.getIntrinsicHeight(), 0, 0 );
  }

  private boolean isUpperDividerType( int type ) {
    return type == DirectDebitAdapter.REQUEST_UPDATABLE_VIEW_TYPE
        || type == DirectDebitAdapter.REQUEST_CONSTANT_VIEW_TYPE
        || type == DirectDebitAdapter.CHECK_UPDATABLE_VIEW_TYPE
        || type == DirectDebitAdapter.EXPANSION_DETAILS_VIEW_TYPE
        || type == DirectDebitAdapter.CHECK_UPDATING_VIEW_TYPE
        || type == DirectDebitAdapter.REQUEST_UPDATING_VIEW_TYPE
        || type == DirectDebitAdapter.LOAD_MORE_VIEW_TYPE
        || type == DirectDebitAdapter.EMPTY_VIEW_TYPE
        || type == DirectDebitAdapter.ENROLL_VIEW_TYPE;
  }

  private boolean isLowerDividerType( int type ) {
    return type == DirectDebitAdapter.CHECK_UPDATABLE_VIEW_TYPE
        || type == DirectDebitAdapter.REQUEST_UPDATABLE_VIEW_TYPE
        || type == DirectDebitAdapter.REQUEST_UPDATING_VIEW_TYPE
        || type == DirectDebitAdapter.REQUEST_CONSTANT_VIEW_TYPE
        || type == DirectDebitAdapter.CHECK_UPDATING_VIEW_TYPE
        || type == DirectDebitAdapter.ACCOUNT_GROUP_VIEW_TYPE
        || type == DirectDebitAdapter.LOAD_MORE_VIEW_TYPE;
  }
}
