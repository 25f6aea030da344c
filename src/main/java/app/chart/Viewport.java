package app.chart;

/**
 * The user's pan (drag offset in pixels) and zoom of a chart; shared by the chart states that show
 * the same view.
 */
public class Viewport {
    private static final float MIN_ZOOM = 0.25f;
    private static final float MAX_ZOOM = 8f;

    private float m_dragOffset;
    private float m_zoom = 1f;

    public float getDragOffset() {
        return m_dragOffset;
    }

    public float getZoom() {
        return m_zoom;
    }

    public void pan(float delta) {
        m_dragOffset += delta;
    }

    /** Multiplies the zoom by 1 + delta, kept within 0.25..8. */
    public void zoomBy(float delta) {
        m_zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, m_zoom * (1f + delta)));
    }
}
