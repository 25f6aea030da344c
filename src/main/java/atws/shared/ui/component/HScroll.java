/*
 * Horizontal scroll view that also reports swipes: when a drag travels more than a quarter of the
 * screen width beyond what the content itself scrolled, and the content started near the matching
 * end, the listener gets onSwipe. Both touch entry points route each event through handleTouch,
 * which records the start on down (or on the first move) and judges the gesture on up.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import atws.shared.app.AppHolder;
import atws.shared.ui.table.TableScroller;
import atws.shared.util.ViewUtils;
import app.control.Control;
import utils.AppLog;

public class HScroll extends HorizontalScrollView {
	private HScrollListener m_listener;
	/**
	 * Fixed once at class initialization from the app context; a 1080-pixel-wide screen gives 270.
	 */
	private static final float swipeTolerance = (float)( ViewUtils.screenWidth( AppHolder.instance().getContext() )*.25 );
	/**
	 * Float.MAX_VALUE means no start is recorded; a move in that state is taken as the start.
	 */
	private float m_touchStartX = Float.MAX_VALUE;
	private int m_startScrollX;
	
	public HScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setHScrollListener( HScrollListener listener ) {
		m_listener = listener;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		handleTouch( event );
		return super.onInterceptTouchEvent( event );
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			handleTouch(event);			
			// call superclass to handle any needed state 
			return super.onTouchEvent(event);
		} catch (IllegalArgumentException e) {
			return true;
		}
	}
	 
	private void handleTouch( final MotionEvent event ) {
		int action = event.getAction();
		int code = action & MotionEvent.ACTION_MASK;

		if (code == MotionEvent.ACTION_DOWN || (code == MotionEvent.ACTION_MOVE && m_touchStartX == Float.MAX_VALUE) /*down skipped */ ) {
			onTouchStart( event );
		}
		if( code == MotionEvent.ACTION_UP ) {
			onTouchEnd( event );
		}

		handleTableScroll( event );
	}

	
	protected void onTouchStart( MotionEvent event ) {
		m_touchStartX = event.getX();
		m_startScrollX = getScrollX();
		if( Control.isDemoMode() ) logDebug( "Start delta: txS:"+ m_touchStartX + " scrlxS:"+ m_startScrollX );
	}
	
	

	private void onTouchEnd(final MotionEvent event) {
		final float x = event.getX();
		final int scrollX = getScrollX();
		// Finger travel not absorbed by scrolling. Example: the finger moves right 300 while
		// scrollX drops 300, giving 0; at the left edge scrollX stays put, giving 300, which
		// exceeds the tolerance.
		final float delta = x - m_touchStartX - ( m_startScrollX - scrollX );;
		final int max = getScrollMax();
		final int child = getChildWidth();
		if( Control.isDemoMode() ) logDebug( "UP delta:"+ delta + " tolerance:"+ swipeTolerance+ " max:"+ max +  " chld:"+ child +" tx:"+  x + " txS:"+ m_touchStartX + " scrlx:"+ scrollX + " scrlxS:"+ m_startScrollX );

		if( (delta) > swipeTolerance ) {
			if( max < 1 || Math.abs( m_startScrollX ) < child*0.1 ) { //left, scrolled near the start or max is not available
				notifySwipe(false);
			}
		} else if( ( delta ) < -swipeTolerance ) {
			if( max < 1 || Math.abs( m_startScrollX - max ) < child * 0.1 ) {//right, scrolled near the max or max is not available
				notifySwipe(true);
			}
		}
		m_touchStartX = Float.MAX_VALUE;
	}

	
	private void notifySwipe( final boolean right ) {
		if( m_listener != null ) {
			m_listener.onSwipe( right );
		}
		if( Control.isDemoMode() ) logDebug( "Swipe right:"+ right );
	}
	
	private void handleTableScroll( final MotionEvent event ) {
		// Only with a table and a non-zero up position: down and move hold the table at the down
		// position, up or outside at the up position.
		if( m_table != null && m_upPosition != 0 ) {
			final int action = event.getAction() & MotionEvent.ACTION_MASK;
			
			if( action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE ) {
				m_table.scrollToPosition( m_downPosition );
			}
			else if( action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_OUTSIDE ) {
				m_table.scrollToPosition( m_upPosition );
			}
		}
		
	}
	
	/**
	 * Example: child 1500, width 1080, padding 20 on each side gives 460. The result is -1 when
	 * there is no child or it has zero width; onTouchEnd treats any value under 1 as unknown and
	 * allows the swipe.
	 */
	protected int getScrollMax() {
		int subtree = getChildWidth();
		if (subtree > 0) {
			return subtree - (getWidth() - getPaddingLeft() - getPaddingRight());
		} else
			return -1;
	}
	
	private int getChildWidth() {
		View child = this.getChildAt( 0 );
		if( child != null ) {
			return child.getWidth();
		}
		return -1;
	}
	
	private void logDebug( final String str ) {
		if( Control.isDemoMode() ) {
			AppLog.log( "HScroll:"+ str, true );
		}
	}
	
	private TableScroller<?> m_table;
	private long m_upPosition;
	private long m_downPosition;
	
	
	public interface HScrollListener {
		void onSwipe( boolean b );
	}
	
}
