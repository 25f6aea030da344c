/*
 * A TextView for a fixed-width table column that sets its own width and fits its text into it.
 * onMeasure picks the width: a fixed layout width first, then a percentage of the parent's measure
 * spec when that spec has changed, and otherwise the display width. updateWidth turns that into
 * m_width and a smaller text budget. recalcTextSize takes room from the budget for a diamond
 * (frozen) or tick decoration, hands the widest line to ViewUtils.fitText and records the real
 * text width. onDraw then paints that decoration. setText, tick and frozenDecoration all run the
 * same recalculation, and the PerfStats timers run only when PerfStats.create returned an object.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import atws.shared.R;
import atws.shared.ui.component.PerfStats;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.util.ViewUtils;
import marketdata.TickType;
import utils.CryptoUtils;
import utils.SplitResult;

/** 
 * The TextView which can fix its width.
 */
public class FixedColumnTextView extends PrivacyModeTextView implements TextMeasurable, PipsSupport.PipsListener {

    /**
     * Size pushed onto the paint before each fit; 0 leaves the paint's current size alone.
     */
    private float m_textSize;

    /**
     * Width forced onto the measured dimension; 0 or Integer.MAX_VALUE counts as unset (see
     * isNull), and then the width from super.onMeasure is kept.
     */
    private int m_width = 0;

    private MeasureSpecSource m_parent;
    /**
     * Spec seen at the last recalculation, so the parent-based width is recomputed only when the
     * parent's spec changes.
     */
    private int m_lastParentMeasureSpec;

    private int m_wPercentage;
    /**
     * Pixels the text may occupy: m_width minus a 6% reserve and both paddings, before any
     * decoration room is taken off.
     */
    private int m_desiredTextWidth;

    private TickType m_tick = TickType.NONE;

    private boolean m_frozenDecoration;

    /**
     * Resolved lazily from theme attributes the first time an active tick arrives; onDraw unboxes
     * them, so they must be set before an active tick is drawn.
     */
    private Integer m_upTickColor;
    private Integer m_downTickColor;

    private int m_diamondDecorationOffset;
    private int m_tickDecorationOffset;
    private int m_fixedLayoutWidth;

    /**
     * Field initializers run before the constructor bodies, so m_stat is already set when this
     * flag is computed. Calls made from the super constructor still see false and skip timing.
     */
    protected final boolean m_countStat;
    protected final PerfStats m_stat = PerfStats.create(Color.MAGENTA);
    protected int m_pips;
    /**
     * Pixels added to the percentage width before the 6% reserve is taken.
     */
    private int m_extraWidth;
    private float m_realTextWidth;

    public FixedColumnTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_countStat = m_stat != null;
    }

    public FixedColumnTextView(Context context) {
        super(context);
        m_countStat = m_stat != null;
    }

    public FixedColumnTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        m_countStat = m_stat != null;
    }

    public float textSize() {
        return m_textSize;
    }

    /**
     * Real text width in pixels without paddings around.
     */
    public float realTextWidth() {
        return m_realTextWidth;
    }

    public boolean frozenDecoration() {
        return m_frozenDecoration;
    }

    /**
     * Text size applied to the paint when the text size is recalculated.
     *
     * @param textSize The desired size; 0 keeps the current paint size.
     */
    public void textSize( final float textSize ) {
        m_textSize = textSize;
    }

    public void mesurableParent(MeasureSpecSource parent) {
        m_parent = parent;
    }

    public void fieldWidthPercentage(int wPercentage) {
        m_wPercentage = wPercentage;
    }

    public void fixedLayoutWidth(int width) {
        m_fixedLayoutWidth = width;
    }

    public void diamondDecorationOffset(int diamondDecorationOffset) {
        m_diamondDecorationOffset = diamondDecorationOffset;
    }

    public void tickDecorationOffset(int tickDecorationOffset) {
        m_tickDecorationOffset = tickDecorationOffset;
    }

    @Override
    public void pips( final int numberOfPips ) {
        m_pips = numberOfPips;
        // Runs setText again on the current text so that the new pip count goes through applyPips
        // and the size is recalculated.
        setText( getText().toString() );
    }

    private TickType tick() {
        return m_tick != null ? m_tick : TickType.NONE;
    }

    public void frozenDecoration(boolean frozenDecoration) {
        // The new flag is passed explicitly, so the recalculation uses it before it is stored; the
        // comparison needs the old value, which is why the assignment comes last.
        recalcTextSizeIfNeeded( frozenDecoration != m_frozenDecoration, frozenDecoration, tick() );
        m_frozenDecoration = frozenDecoration;
    }

    public void tick(TickType tickType) {
        // Null is normalised to NONE before the comparison, so m_tick never holds null after this
        // setter.
        tickType = tickType == null ? TickType.NONE : tickType;
        recalcTextSizeIfNeeded( tickType != m_tick, m_frozenDecoration, tickType );
        m_tick = tickType;

        if (m_tick.isActive()) {
            if (m_upTickColor == null) {
                m_upTickColor = ViewUtils.getColor(getContext(), R.attr.positive);
            }
            if (m_downTickColor == null) {
                m_downTickColor = ViewUtils.getColor(getContext(), R.attr.negative);
            }
        }
    }

    /**
     * Recalculates and repaints only when the decoration actually changed.
     */
    private void recalcTextSizeIfNeeded( final boolean decoChaged, final boolean frozen, final TickType tick ) {
        if (decoChaged) {
            recalcTextSize( getText(), frozen, tick );
            invalidate();
        }
    }

    public void extraWidth(int extraWidth) {
        m_extraWidth = extraWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (m_countStat) {
            m_stat.measure.start();
        }
        // Width source priority: a fixed layout width wins, then a changed parent spec, and
        // finally the display width (500 in the layout editor) if the width is still unset.
        if (m_fixedLayoutWidth > 0) {
            updateWidth(m_fixedLayoutWidth);
        } 
        else if (m_parent != null && m_lastParentMeasureSpec != m_parent.getMeasureSpec()) {
            // The width of the parent layout changed, we need to recalculate TextView's width
            updateWidth(View.MeasureSpec.getSize(m_parent.getMeasureSpec()));
            m_lastParentMeasureSpec = m_parent.getMeasureSpec();
        } else if (isNull(m_width)) {
            updateWidth(isInEditMode() ? 500 : ViewUtils.getDisplayMetrics(getContext()).widthPixels);
        }

        // The size is recomputed on every measure pass, not only when the width changed.
        if (!isNull(m_width)) {
            // anyway, re-calculate estate size on any measure request
            recalcTextSize( getText(), m_frozenDecoration, tick() );
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Overrides whatever width TextView measured; the height from super is kept.
        if (!isNull(m_width)) {
            setMeasuredDimension(m_width, getMeasuredHeight());
        }
        if (m_countStat) {
            m_stat.measure.stop();
        }
    }

    /**
     * Returns the widest line by paint measurement, or the text itself when it has no newline.
     * Ties keep the earlier line because the comparison is strict; for "AB\nABCD" this returns
     * "ABCD".
     */
    public String getLongestTextIfWrappedWithNewLine( String text ) {
        final String separator = "\n";
        if( text.indexOf( separator ) == -1 )
            return text;

        final SplitResult splits = CryptoUtils.split( text, separator );
        int longest = 0;
        final Paint p = getPaint();
        
        for( int i = 1; i < splits.size(); i++ ) {
            if( p.measureText( splits.getItem( i ) )  > p.measureText( splits.getItem( longest ) ) ) {
                longest = i;
            }
        }
        return splits.getItem( longest );
    }

    @Override
    public void setText( final CharSequence txt, final BufferType type ) {
        
        if( m_countStat )
            m_stat.setText.start();

        // Pips are applied before fitting, so the size is computed on the displayed digits.
        // Privacy formatting is applied only to the text handed to super.
        final CharSequence cs = ViewUtils.applyPips( txt, m_pips );
        recalcTextSize( cs, m_frozenDecoration, tick() );
        super.setText( getPrivacyModeFormattedText(cs), type );
        
        if( m_countStat )
            m_stat.setText.stop();
    }

    private void recalcTextSize( final CharSequence text, final boolean frozenDecoration, final TickType tick ) {
        
        // allocate room for the frozen or tick decoration
        
        if ( isInEditMode() || text == null )
            return;

        final String txt = text.toString();
        // With the diamond, the budget loses DIAMOND plus twice the tick offset. With an active
        // tick, it loses twice TICK plus twice the offset. Frozen takes precedence, as in onDraw.
        int tw = m_desiredTextWidth;
        if (frozenDecoration) {
            tw -=  DecorationPainter.DIAMOND + (m_tickDecorationOffset * 2);
        } else if (tick.isActive() ) {
            tw -= (DecorationPainter.TICK * 2) + (m_tickDecorationOffset * 2);
        }

        if( getPaint() != null && m_textSize != 0 ) {
            getPaint().setTextSize( m_textSize );
        }
        
        // Only the widest line is fitted, so multi-line text is sized for its longest row.
        ViewUtils.fitText( this, getLongestTextIfWrappedWithNewLine( txt ), tw );
        
        // Measured after fitting, on the whole string, using the final paint size.
        m_realTextWidth = getPaint().measureText( txt );
    }


    /**
     * Example: parent 1000, 25%, extra 10 gives m_width 260; the reserve is (int)15.6 = 15, so the
     * text budget is 245 minus the paddings. A percentage of 0 or Integer.MAX_VALUE clears both
     * values.
     */
    private void updateWidth(int parentWidth) {
        if (isNull(m_wPercentage)) {
            m_width = 0;
            m_desiredTextWidth = 0;
        } else {
            // keep 6% of the width as extra space
            m_width = parentWidth * m_wPercentage / 100 + m_extraWidth;
            final int extraWidth = (int) (m_width * 0.06);
            m_desiredTextWidth = m_width - extraWidth - getPaddingLeft() - getPaddingRight();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if ( m_countStat ) 
            m_stat.draw.start();
        
        super.onDraw(canvas);
        if (m_frozenDecoration) {
            DecorationPainter.drawDecoration(this, canvas, DecorationPainter.DIAMOND, m_diamondDecorationOffset);
        } else if (tick().isActive()) {
            // Up ticks use the positive colour and all other active ticks use the negative one.
            DecorationPainter.drawDecoration(this, canvas, DecorationPainter.TICK, (tick().isUp() ? m_upTickColor : m_downTickColor).intValue(), m_tickDecorationOffset);
        }

        if ( m_countStat ) 
            m_stat.draw.stop();
    }
    
    @Override
    protected void dispatchDraw( Canvas canvas ) {
        super.dispatchDraw( canvas );
        if( m_countStat )
            m_stat.drawOverlay( canvas, this, false);
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if( m_countStat )
            m_stat.layout.start();
         
        super.onLayout( changed, left, top,  right, bottom);
        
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

    @Override
    public float textWidth() {
        return realTextWidth();
    }

    /**
     * Treats 0 and Integer.MAX_VALUE alike as "no value"; this applies to widths and percentages.
     */
    private static boolean isNull(int width) {
        return width == 0 || width == Integer.MAX_VALUE;
    }

    @Override
    public TextView getTextViewForBg() {
        return this;
    }
}
