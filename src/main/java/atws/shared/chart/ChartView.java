package atws.shared.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import orders.OrderType;

/**
 * Shows the chart: its painted bitmap, or the bars its data paints, or a message while there is
 * none.
 */
public class ChartView extends View {
    private static final String STATE_MODE = "atws.chart.mode";

    private final boolean m_fullScreen;
    private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ChartMode m_mode = ChartMode.regular;
    private ChartConnectionListener m_labelListener;
    private ChartDataSnapshot m_data;
    private String m_errorMessage;
    private HeaderListener m_headerListener;
    private PointF m_downPoint;
    private boolean m_moved;
    private static final float TOUCH_SLOP = 12;

    public ChartView(Context context, boolean fullScreen) {
        super(context);
        m_fullScreen = fullScreen;
        m_paint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
        setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public boolean isFullScreen() {
        return m_fullScreen;
    }

    public void mode(ChartMode mode) {
        m_mode = mode;
    }

    public ChartMode mode() {
        return m_mode;
    }

    public void balloonListener(HeaderListener listener) {
        m_headerListener = listener;
    }

    void labelListener(ChartConnectionListener listener) {
        m_labelListener = listener;
    }

    /** What the chart shows now: its bars, or a message. */
    public ChartDataSnapshot getChartPaintData() {
        return m_data;
    }

    public void setChartPaintData(ChartDataSnapshot data) {
        m_data = data;
        m_errorMessage = null;
        invalidate();
    }

    /**
     * Shows the message instead of the chart; false when a chart is shown and stays.
     */
    public boolean setErrorMessage(String message) {
        if (m_data != null && m_data.canPaint()) {
            return false;
        }
        m_errorMessage = message;
        invalidate();
        return true;
    }

    public void saveState(Bundle state) {
        state.putString(STATE_MODE, m_mode.name());
    }

    public void restoreState(Bundle state) {
        String mode = state == null ? null : state.getString(STATE_MODE);
        if (mode != null) {
            m_mode = ChartMode.valueOf(mode);
        }
    }

    public void destroy() {
        m_data = null;
        m_labelListener = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ChartDataSnapshot data = m_data;
        Bitmap bitmap = data == null ? null : data.getBitmap();
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        } else if (data != null && data.canPaint()) {
            data.paint(canvas, getWidth(), getHeight(), ChartColors.forContext(getContext()),
                    getResources().getDimension(atws.shared.R.dimen.chart_font_size));
        } else if (m_errorMessage != null) {
            canvas.drawText(m_errorMessage, getPaddingLeft() + 8, getHeight() / 2f, m_paint);
        }
    }

    /**
     * A touch goes to the chart first (its labels, the chart trader's lines). Otherwise a tap
     * clicks the chart, and a finger moved on it shows the touched bar's price and time to the
     * header until it is lifted.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ChartDataSnapshot data = m_data;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            m_downPoint = new PointF(event.getX(), event.getY());
            m_moved = false;
        }
        if (data != null && data.onTouch(event, m_downPoint, m_labelListener)) {
            m_moved = true;
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                m_downPoint = null;
            }
            return true;
        }
        HeaderListener header = m_headerListener;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                if (m_downPoint != null && Math.abs(event.getX() - m_downPoint.x) > TOUCH_SLOP) {
                    m_moved = true;
                }
                ChartPaintable.Value value = data == null ? null : data.valueAt(event.getX());
                if (m_moved && header != null && value != null) {
                    header.setDetailsVisible2(true);
                    header.setPriceText(value);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!m_moved) {
                    performClick();
                } else if (header != null) {
                    header.setDetailsVisible2(false);
                }
                m_downPoint = null;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (header != null) {
                    header.setDetailsVisible2(false);
                }
                m_downPoint = null;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Told what a touch on the chart points at: the details (price and time of the bar) show
     * instead of the quote while the finger is down.
     */
    public interface HeaderListener {
        void setDetailsVisible2(boolean isDetails);

        void setPriceText(ChartPaintable.Value value);
    }

    /**
     * What a chart is shown for; it decides the toolbar and which orders the chart trader shows.
     */
    public enum ChartMode {
        regular(true),
        chartTrader(true),
        converter(true),
        exitStrategy(false),
        exitStrategyNoParabola(false),
        postTradeExperience(false),
        priceSelect(false);

        private final boolean m_toolbar;

        ChartMode(boolean toolbar) {
            m_toolbar = toolbar;
        }

        public boolean hasToolbar() {
            return m_toolbar;
        }

        /**
         * Only the chart trader and price selection show order lines of priced types.
         */
        public boolean supportsOrderType(OrderType orderType) {
            return this == chartTrader || this == priceSelect;
        }

        /**
         * Working orders are shown by the chart trader and by price selection (the ticket's chart, faded there); filled
         * or cancelled ones nowhere.
         */
        public boolean supportsStatus(String orderStatus) {
            return (this == chartTrader || this == priceSelect) && orderStatus != null && !orderStatus.startsWith("Filled") && !orderStatus.startsWith("Cancel");
        }
    }
}
