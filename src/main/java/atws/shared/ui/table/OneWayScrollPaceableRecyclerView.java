/*
 * A RecyclerView for fixed-column tables that locks each touch gesture to a single axis. It also
 * switches the adapter's refresh pace between a resting value and a value used while scrolling.
 * eventManipulation watches each event without changing it: ACTION_DOWN unlocks both axes in the
 * FixedColumnTableLayoutManager, and the first move beyond TOLERANCE locks one axis until the next
 * down. The scroll listener and the touch handling both call setPaceInAdapter, and the adapter is
 * refreshed once scrolling settles. Flings are damped by a constant factor, and optional StatLabel
 * timers wrap measure, layout, draw and invalidate.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import atws.shared.R;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.component.StatLabel;
import atws.shared.util.ViewUtils;

/**
 * Whenever there is a vertical and horizontal listview layered on top of eachother, if you try to scroll one listview while your finger is on the other, the first scrollable listview you set your finger on is the one that remains active.
 * Here we add the functionality that only vertical scrolling OR only hortizonal scrolling may occur on the vertical and horizontal listviews, respectively.
 */
public class OneWayScrollPaceableRecyclerView extends RecyclerView {

    /**
     * Flings keep 82% of their velocity; the int compound assignment truncates, so 1000 becomes
     * 820.
     */
    final private static double FLING_SCALE = 0.82;
    final private static int SPEC = 0, UNSPEC = 1;
    /**
     * Pixels a finger must travel on either axis before the gesture's direction is decided; read
     * once when the class loads.
     */
    private final static int TOLERANCE = ResourceStrings.getDimensionPixelSize( R.dimen.watchlist_scroll_tolerance );

    /**
     * Pace given to the adapter while the list rests.
     */
    private long m_pace = BaseFixedColumnTableRowAdapter.MIN_PACE_MS;
    /**
     * Pace given to the adapter while a finger is down or the list is scrolling.
     */
    private long m_scrollPace = BaseFixedColumnTableRowAdapter.MAX_PACE_MS;

    /**
     * First-pointer position at ACTION_DOWN, used to measure travel.
     */
    private float m_initX, m_initY;
    private int m_scrollDir = UNSPEC;

    private atws.shared.ui.component.HScroll.HScrollListener m_listener;
    private BaseFixedColumnTableRowAdapter.RowClickListener m_clickListener;
    
    private atws.shared.ui.table.BaseFixedColumnTableRowAdapter<?> m_adapter;
    private FixedColumnTableLayoutManager m_manager;

    /**
     * Latest state reported by the scroll listener; touch handling reads it to tell whether motion
     * is still under way.
     */
    private int m_scrollState;

    public OneWayScrollPaceableRecyclerView( Context context, AttributeSet attrs, int defStyle ) {
        super( context, attrs, defStyle );
        // Registered in every constructor; the listener field is initialized before the
        // constructor body runs.
        super.addOnScrollListener( m_scrollListener );
    }

    public OneWayScrollPaceableRecyclerView( Context context, AttributeSet attrs ) {
        super( context, attrs );
        super.addOnScrollListener( m_scrollListener );
    }

    public OneWayScrollPaceableRecyclerView( Context context ) {
        super( context );
        super.addOnScrollListener( m_scrollListener );
    }

    public atws.shared.ui.component.HScroll.HScrollListener getHScrollListener() {
        return m_listener;
    }

    public void setHScrollListener( atws.shared.ui.component.HScroll.HScrollListener listener ) {
        m_listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent( MotionEvent event ) {
        // Intercepted and handled events both pass through eventManipulation, so the axis lock is
        // set whichever path receives the gesture.
        return super.onInterceptTouchEvent( eventManipulation( event ) );
    }

    @Override
    public boolean onTouchEvent( MotionEvent event ) {
        return super.onTouchEvent( eventManipulation( event ) );
    }

    @Override
    public boolean fling( int velocityX, int velocityY ) {
        velocityX *= FLING_SCALE;
        velocityY *= FLING_SCALE;
        return super.fling( velocityX, velocityY );
    }

    private final OnScrollListener m_scrollListener = new OnScrollListener() {
        
        @Override
        public void onScrollStateChanged( RecyclerView view, int newState ) {
            // Becoming idle restores the resting pace and refreshes the whole adapter; any other
            // state switches to the scroll pace.
            m_scrollState = newState;
            final boolean idle = (newState == SCROLL_STATE_IDLE); 
            setPaceInAdapter( idle ? m_pace : m_scrollPace);
            
            if( idle ) {
                if( m_adapter != null ) {
                    m_adapter.notifyDataSetChanged();
                }
            }
        }
        
        @Override
        public void onScrolled( RecyclerView view, int dx, int dy ) {
        }
    };
    
    private void setPaceInAdapter( long pace ) {
        // No-op without a paceable adapter or when the resting pace is not positive.
        if( m_adapter != null && m_pace > 0 ) {
            m_adapter.setPace( pace );
        }
    }

    @Override
    public void setLayoutManager( LayoutManager layout ) {
        super.setLayoutManager( layout );
        // Axis locking and scrollToRow take effect only with this layout manager type.
        if( layout instanceof FixedColumnTableLayoutManager )
            m_manager = (FixedColumnTableLayoutManager) layout;
    }

    private MotionEvent eventManipulation( MotionEvent event ) {
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        // Only pointer 0 is tracked; other pointers do not affect the lock.
        event.getPointerCoords( 0, coords );

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                m_scrollDir = UNSPEC;
                if (m_manager != null) {
                    m_manager.horizontalScroll( false );
                    m_manager.verticalScroll( false );
                    m_manager.onTouchDown();
                }

                m_initX = coords.x;
                m_initY = coords.y;
                setPaceInAdapter( m_scrollPace );
                break;
            case MotionEvent.ACTION_MOVE:
                if (m_scrollDir == UNSPEC) {
                    float dx = Math.abs(m_initX - coords.x), dy = Math.abs(m_initY - coords.y);

                    // Example: with TOLERANCE 10, dx 15 and dy 4 lock horizontal scrolling. Equal
                    // travel on both axes locks vertical, because the test is strict. Once locked,
                    // the axis stays locked until the next ACTION_DOWN.
                    if (dx > TOLERANCE || dy > TOLERANCE) {
                        boolean horiz = dy < dx;
                        if (m_manager != null) {
                            m_manager.horizontalScroll( horiz );
                            m_manager.verticalScroll( !horiz );
                        }
                        m_scrollDir = SPEC;
                    }
                }
                // While nothing is scrolling, a move restores the resting pace; once scrolling
                // starts, the listener chooses the pace.
                if( m_scrollState == SCROLL_STATE_IDLE ) {
                    setPaceInAdapter( m_pace );
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // If a fling or scroll is still running, the pace is restored later by the
                // listener when it reaches idle.
                if( m_scrollState == SCROLL_STATE_IDLE ) {
                    setPaceInAdapter( m_pace );
                }
                break;
        }
        return event;
    }

    @Override
    public void setAdapter( Adapter adapter ) {
        super.setAdapter( adapter );
        // Any other adapter, or a non-positive pace, leaves m_adapter null, so pace and click
        // calls are skipped. The click listener is passed on here and in setOnRowClickListener, so
        // either call order works.
        if( adapter instanceof BaseFixedColumnTableRowAdapter && m_pace > 0) {
            m_adapter = (BaseFixedColumnTableRowAdapter) adapter;            
            m_adapter.setPace( m_pace );
            if( m_clickListener != null ) {
                m_adapter.setRowClickListener( m_clickListener );
            }
        }
        else {
            m_adapter = null;
        }
    }

    public void setOnRowClickListener( BaseFixedColumnTableRowAdapter.RowClickListener clickListener ) {
        m_clickListener = clickListener;
        if( m_adapter != null ) {
            m_adapter.setRowClickListener( m_clickListener );
        }
    }

    public void scrollToRow( int offset ) {
        final LayoutManager layManager = getLayoutManager();
        if( layManager instanceof FixedColumnTableLayoutManager ) {
            ((FixedColumnTableLayoutManager) layManager).scrollToRow( offset );
        }
    }
    
    @Override
    public void smoothScrollBy( int dx, int dy ) {
        // Programmatic scrolls unlock both axes so that the requested offsets are not blocked by
        // an earlier gesture's lock.
        if( m_manager != null ) {
            m_manager.verticalScroll( true );
            m_manager.horizontalScroll( true );
        }
            
        super.smoothScrollBy( dx, dy );
    }

    @Override
    public void smoothScrollToPosition( final int position ) {
        if( m_manager != null ) {
            m_manager.verticalScroll( true );
        }
        
        super.smoothScrollToPosition( position );
    }

    @Override
    public void draw( Canvas c ) {
        if (m_countStat) {
            m_stat.draw.start();
        }
        
        super.draw( c );
        
        if (m_countStat) {
            m_stat.draw.stop();
        }
    }

    /**
     * Timing overlays exist only when InfoStat.ENABLED is set; otherwise every stat call is
     * skipped.
     */
    private final StatLabel m_stat = InfoStat.ENABLED ? new InfoStat( Color.CYAN ) : null;
    private final boolean m_countStat = m_stat != null;

    private class InfoStat extends StatLabel {
        
        public InfoStat( int color ) {
            super( color );
        }

        @Override
        public String getLabel() {
            // Appends the adapter's static seq counter to the overlay label.
            return super.getLabel() + " inf:" + BaseFixedColumnTableRowAdapter.seq;
        }
    }
    
    @Override
    protected void dispatchDraw( Canvas canvas ) {
        super.dispatchDraw( canvas );
        if( m_countStat )
            m_stat.drawOverlay( canvas, this, false);
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        if( m_countStat ) 
            m_stat.measure.start();
        super.onMeasure( widthMeasureSpec, heightMeasureSpec );
        if( m_countStat )
            m_stat.measure.stop();
    }

    @Override
    protected void onLayout( boolean changed, int l, int t, int r, int b ) {
        
        if( m_countStat )    
            m_stat.layout.start();
        
        // scroll back to the first row when the adapter asks for it
        if( m_adapter != null && m_adapter.consumePendingClick() ) {
            scrollToRow( 0 );
        }
            
        super.onLayout( changed, l, t, r, b );

        if( m_countStat )        
            m_stat.layout.stop();
    }
    
    @Override
    public void invalidate() {
        if( m_countStat )
            m_stat.invalidate.start();
        super.invalidate();
        if( m_countStat )
            m_stat.invalidate.stop();
    }
    
    public static OneWayScrollPaceableRecyclerView findChildParent( View row ) {
        return (OneWayScrollPaceableRecyclerView) ViewUtils.findParent( row, OneWayScrollPaceableRecyclerView.class );
    }

    public void onRowsRemoved( int positionStart, int itemCount ) {
        // Requires a FixedColumnTableLayoutManager to have been installed, since m_manager is used
        // without a null check.
        m_manager.onRowsRemoved( positionStart, itemCount );
    }
}
