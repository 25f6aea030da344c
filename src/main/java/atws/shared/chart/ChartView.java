package atws.shared.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import orders.OrderType;

/**
 * Shows the painted chart bitmap, or a message while there is none. A tap on its top-right corner
 * opens the chart settings.
 */
public class ChartView extends View {
    private static final String STATE_MODE = "atws.chart.mode";

    private final boolean m_fullScreen;
    private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ChartMode m_mode = ChartMode.regular;
    private ChartConnectionListener m_labelListener;
    private ChartDataSnapshot m_data;
    private String m_errorMessage;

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

    void labelListener(ChartConnectionListener listener) {
        m_labelListener = listener;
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
        Bitmap bitmap = m_data == null ? null : m_data.getBitmap();
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        } else if (m_errorMessage != null) {
            canvas.drawText(m_errorMessage, getPaddingLeft() + 8, getHeight() / 2f, m_paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && m_labelListener != null
                && event.getX() > getWidth() * 0.85f && event.getY() < getHeight() * 0.15f) {
            m_labelListener.onMessage("GEAR");
            return true;
        }
        return super.onTouchEvent(event);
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
         * Working orders are shown by the chart trader; filled or cancelled ones nowhere.
         */
        public boolean supportsStatus(String orderStatus) {
            return this == chartTrader && orderStatus != null && !orderStatus.startsWith("Filled") && !orderStatus.startsWith("Cancel");
        }
    }
}
