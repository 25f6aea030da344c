/*
 * Clips a frame layout's drawing to a rectangle with its own radius at each corner. setCornerRadii
 * stores four radii, and both drawChild and draw build the same clockwise clip path from them
 * before handing off to FrameLayout. In a right-to-left layout the left and right radii are
 * swapped before the path is built. When no radius is above zero, both methods draw without any
 * clip.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class RoundFrameLayout extends FrameLayout {
	/**
	 * A radius of zero or less leaves that corner square, and zero is the starting value for all
	 * four.
	 */
	private float cornerRadiusBottomRight = 0;
	private float cornerRadiusTopRight = 0;
	private float cornerRadiusTopLeft = 0;
	private float cornerRadiusBottomLeft = 0;
	
	public RoundFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The radii are named for a left-to-right layout. The drawing code mirrors them for
	 * right-to-left.
	 */
	public void setCornerRadii(float topLeft, float topRight, float bottomRight, float bottomLeft) {
		this.cornerRadiusTopLeft = topLeft;
		this.cornerRadiusTopRight = topRight;
		this.cornerRadiusBottomRight = bottomRight;
		this.cornerRadiusBottomLeft = bottomLeft;
	}

	@Override
	protected boolean drawChild(Canvas canvas, android.view.View child, long drawingTime) {
		// The clip is only built when at least one corner is rounded.
		if (cornerRadiusTopRight > 0  ||  cornerRadiusTopLeft >0 || cornerRadiusBottomRight>0 || cornerRadiusBottomLeft>0) {
			// In RTL a radius set as top-left ends up on the top-right corner, for example, and
			// the same goes for the bottom pair.
			boolean isRtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
			float cornerRadiusTopRightInfriendlyLayoutDirection = isRtl ? cornerRadiusTopLeft : cornerRadiusTopRight;
			float cornerRadiusTopLeftInfriendlyLayoutDirection = isRtl ? cornerRadiusTopRight : cornerRadiusTopLeft;			
			
			float cornerRadiusBottomRightInfriendlyLayoutDirection = isRtl ? cornerRadiusBottomLeft : cornerRadiusBottomRight;
			float cornerRadiusBottomLeftInfriendlyLayoutDirection = isRtl ? cornerRadiusBottomRight : cornerRadiusBottomLeft;
			
			// restore in the finally block removes the clip, so it cannot leak into later drawing
			// on this canvas, even if the child's draw throws.
			canvas.save();
			try {
				int h = getHeight();
				int w = getWidth();
				
				Path path = new Path();
				// The path starts mid-way down the left edge and runs clockwise. Each arc sits in
				// a square two radii wide. For a top-left radius of 8 that square is
				// (0,0)-(16,16), with the arc starting at 180 degrees and sweeping 90. With
				// forceMoveTo false, each arcTo first draws a line from the current point, so the
				// edges join.
				path.moveTo(0, h/2);
				if (cornerRadiusTopLeftInfriendlyLayoutDirection > 0)
					path.arcTo(0, 0, cornerRadiusTopLeftInfriendlyLayoutDirection * 2, cornerRadiusTopLeftInfriendlyLayoutDirection * 2, -180, 90, false);
				else
					path.lineTo(0, 0);		
				if (cornerRadiusTopRightInfriendlyLayoutDirection > 0)
					path.arcTo(w - cornerRadiusTopRightInfriendlyLayoutDirection * 2, 0, w, cornerRadiusTopRightInfriendlyLayoutDirection * 2, -90, 90, false);
				else
					path.lineTo(w, 0);
					
				if (cornerRadiusBottomRightInfriendlyLayoutDirection > 0)
					path.arcTo(w - cornerRadiusBottomRightInfriendlyLayoutDirection * 2, h - cornerRadiusBottomRightInfriendlyLayoutDirection * 2, w, h, 0, 90, false);
				else
					path.lineTo(w, h);

				if (cornerRadiusBottomLeftInfriendlyLayoutDirection > 0)
					path.arcTo(0, h - cornerRadiusBottomLeftInfriendlyLayoutDirection * 2, cornerRadiusBottomLeftInfriendlyLayoutDirection * 2, h, 90, 90, false);
				else
					path.lineTo(0, h);
					
				path.lineTo(0, h/2);
				canvas.clipPath(path);
						
				// The clip applies only while this one child is drawn.
				return super.drawChild(canvas, child, drawingTime);
			} finally {
				canvas.restore();
			}
		} else
			return super.drawChild(canvas, child, drawingTime);
	}

	@Override
	public void draw(Canvas canvas) {
		// super.draw paints the background and dispatches the children, so the children are
		// clipped by this path and again in drawChild.
		if (cornerRadiusTopRight > 0  ||  cornerRadiusTopLeft >0 || cornerRadiusBottomRight>0 || cornerRadiusBottomLeft>0) {
			boolean isRtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
			float cornerRadiusTopRightInfriendlyLayoutDirection = isRtl ? cornerRadiusTopLeft : cornerRadiusTopRight;
			float cornerRadiusTopLeftInfriendlyLayoutDirection = isRtl ? cornerRadiusTopRight : cornerRadiusTopLeft;			
			
			float cornerRadiusBottomRightInfriendlyLayoutDirection = isRtl ? cornerRadiusBottomLeft : cornerRadiusBottomRight;
			float cornerRadiusBottomLeftInfriendlyLayoutDirection = isRtl ? cornerRadiusBottomRight : cornerRadiusBottomLeft;

			canvas.save();
			try {
				int h = getHeight();
				int w = getWidth();
				
				Path path = new Path();
				path.moveTo(0, h/2);
				if (cornerRadiusTopLeftInfriendlyLayoutDirection > 0)
					path.arcTo(0, 0, cornerRadiusTopLeftInfriendlyLayoutDirection * 2, cornerRadiusTopLeftInfriendlyLayoutDirection * 2, -180, 90, false);
				else
					path.lineTo(0, 0);		
				if (cornerRadiusTopRightInfriendlyLayoutDirection > 0)
					path.arcTo(w - cornerRadiusTopRightInfriendlyLayoutDirection * 2, 0, w, cornerRadiusTopRightInfriendlyLayoutDirection * 2, -90, 90, false);
				else
					path.lineTo(w, 0);
					
				if (cornerRadiusBottomRightInfriendlyLayoutDirection > 0)
					path.arcTo(w - cornerRadiusBottomRightInfriendlyLayoutDirection * 2, h - cornerRadiusBottomRightInfriendlyLayoutDirection * 2, w, h, 0, 90, false);
				else
					path.lineTo(w, h);

				if (cornerRadiusBottomLeftInfriendlyLayoutDirection > 0)
					path.arcTo(0, h - cornerRadiusBottomLeftInfriendlyLayoutDirection * 2, cornerRadiusBottomLeftInfriendlyLayoutDirection * 2, h, 90, 90, false);
				else
					path.lineTo(0, h);
					
				path.lineTo(0, h/2);
				canvas.clipPath(path);
				super.draw(canvas);
			} finally {
				canvas.restore();
			}
		}
		else
			super.draw(canvas);
	}
}
