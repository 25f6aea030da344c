/*
 * A ListView that applies deferred scroll requests after each layout. layoutChildren posts a task
 * after super lays out the rows. A pending smooth-scroll position is handled first, and a pending
 * selection waits for a layout with no smooth scroll pending. Each task clears its own pending
 * value when it runs. Touch exceptions are logged and swallowed, and added footers are tagged.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import atws.shared.R;
import utils.AppLog;

public class ScrollControlListView extends PaceableListView {

    /**
     * Null means nothing is pending.
     */
    private Integer pendingSmoothScrollPosition;
    private Integer pendingSelectionPosition;

    private final Runnable smoothScrollTask = new Runnable() {

        @Override
        public void run() {
            final Integer pendingSmoothScroll = pendingSmoothScrollPosition; 
            if( pendingSmoothScroll != null ) {
                // When the target is the last visible row, the first visible row is shifted so the
                // bottom child ends at the list's bottom. Example: with height 800, top 0 and
                // bottom 850, the offset is -50, so the list scrolls up by 50 pixels.
                if( pendingSmoothScroll == getLastVisiblePosition() ) {
                    View bottomView = getChildAt( getChildCount() - 1 );
                    final View topView = getChildAt( 0 );
                    final int fromPosY = getFirstVisiblePosition();
                    final int viewBottom = bottomView.getBottom();
                    final int viewTop = topView.getTop();
                    final int height = getHeight();
                    final int toPosition = -viewBottom + height + viewTop;
                    smoothScrollToPositionFromTop( fromPosY, toPosition);
                } 
                if( pendingSmoothScroll == getFirstVisiblePosition() ) {
                    smoothScrollToPositionFromTop( getFirstVisiblePosition(), 0 );
                }
            }
            // Cleared even when the target matched neither edge, so each request runs at most
            // once.
            pendingSmoothScrollPosition = null;
        }
    }; 

    private final Runnable selectionTask = new Runnable() {

        @Override
        public void run() {
            final Integer pendingSelection = pendingSelectionPosition; 
            if( pendingSelection != null ) {
                // Selection jumps only when the row is off screen; visible rows are left in place.
                if( pendingSelection < getFirstVisiblePosition() || pendingSelection > getLastVisiblePosition() ) {
                    setSelection( pendingSelection );
                }
            }
            pendingSelectionPosition = null;
        }
    };

    public ScrollControlListView( Context context, AttributeSet attrs ) {
        super( context, attrs );
    }

    public Integer getPendingSmoothScrollPosition() {
        return pendingSmoothScrollPosition;
    }

    public void setPendingSmoothScrollPosition( Integer pendingSmoothScrollPosition ) {
        this.pendingSmoothScrollPosition = pendingSmoothScrollPosition;
    }

    public void setPendingSelectionPosition( Integer pendingSelectionPosition ) {
        this.pendingSelectionPosition = pendingSelectionPosition;
    }

    @Override
    protected void layoutChildren() {
        int listItemCount = getCount();
        // Falls back to the list's own count when there is no adapter, so no warning is logged.
        int adapterItemCount = getAdapter() != null ? getAdapter().getCount() : listItemCount; 
        if( listItemCount != adapterItemCount ) {
            AppLog.warning( "ScrollControlListView.layoutChildren() items mismatch: listItemCount(" + listItemCount + ") != " + "adapterItemCount(" + adapterItemCount + ")" );
        }
        super.layoutChildren();

        // Else-if: a pending selection stays stored and is posted after a later layout that has no
        // smooth scroll pending.
        if( pendingSmoothScrollPosition != null ) {
            post( smoothScrollTask ); // scroll down for positions below the view size (view height)
        } else if( pendingSelectionPosition != null ) {
            post( selectionTask );
        }
    }

    @Override
    public boolean onTouchEvent( MotionEvent e ) {
        try {
            return super.onTouchEvent( e );
        }
        catch( Throwable t ) {
            AppLog.error( "onTouchEvent error caught!", t );
            // Exceptions from the platform handler are logged and the event is reported as not
            // handled.
            return false;
        }
    }
    
    /**
     * Apply the footer view tag to a footer. 
     */
    @Override
    public void addFooterView( View v, Object data, boolean isSelectable ) {
        super.addFooterView( v, data, isSelectable );
        // The tag lets other code tell footer views apart by the is_footer_view_key id.
        v.setTag( R.id.is_footer_view_key, Boolean.TRUE );
    }
}
