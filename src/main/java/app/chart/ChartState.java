/*
 * Stores the fixed rectangle and orientation of a chart view together with mutable display
 * settings: index range, zoom, selection, labels, layer and grid lines. Most members are plain
 * fields with getters and setters. Panning and zooming go to the Viewport, and applyTo copies that
 * viewport's drag offset and zoom into a Scaler. For that reason setViewport or copyViewState must
 * run before panBy, zoomBy or applyTo. copyFrom and copyViewState move two different subsets of
 * state between instances.
 */
package app.chart;

import atws.shared.chart.ChartView;

public class ChartState {

    private final int left;
    private final int top;
    private final int width;
    private final int height;
    private final boolean vertical;
    /**
     * -1 means no index has been chosen yet; copyFrom carries these three values over.
     */
    private int firstIndex = -1;
    private int lastIndex = -1;
    private int anchorIndex = -1;
    private boolean autoScale = false;
    private ChartType chartType;
    private boolean showLabels = true;
    private boolean showTitle = false;
    private int pointCount = 0;
    /**
     * Defaults to 1 rather than 0.
     */
    private int barStep = 1;
    private boolean snapToGrid = true;
    private int labelOffset = 0;
    /**
     * -1 means nothing is selected.
     */
    private int selectedIndex = -1;
    private int lineWidth = 2;
    private int zoomSteps = 0;
    /**
     * Stays 0 until it is set or copied by copyFrom.
     */
    private float scaleFactor;
    private boolean flipped;
    private boolean animated;
    private boolean selected;
    private boolean hovered;
    private boolean locked;
    private double zoomLevel;
    private float barWidth;
    private boolean crosshair;
    private boolean legendVisible;
    private ChartView.ChartMode hoverInfo;
    private DrawLayer layer;
    /**
     * Null until setGridLines runs.
     */
    private int[] gridLines;
    /**
     * Null until setViewport or copyViewState assigns it.
     */
    private Viewport viewport;

    public ChartState(int left, int top, int width, int height, boolean vertical, ChartType chartType) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.vertical = vertical;
        this.chartType = chartType;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isVertical() {
        return vertical;
    }

    public ChartType getChartType() {
        return chartType;
    }

    public Viewport getViewport() {
        return viewport;
    }

    public int getFirstIndex() {
        return firstIndex;
    }

    public int getLastIndex() {
        return lastIndex;
    }

    public int getAnchorIndex() {
        return anchorIndex;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public boolean isAutoScale() {
        return autoScale;
    }

    public boolean isFlipped() {
        return flipped;
    }

    public boolean isShowLabels() {
        return showLabels;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public int getPointCount() {
        return pointCount;
    }

    public int getBarStep() {
        return barStep;
    }

    public boolean isSnapToGrid() {
        return snapToGrid;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public int getLineWidth() {
        return lineWidth;
    }

    public boolean isAnimated() {
        return animated;
    }

    public int getLabelOffset() {
        return labelOffset;
    }

    public int getZoomSteps() {
        return zoomSteps;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isHovered() {
        return hovered;
    }

    public boolean isLocked() {
        return locked;
    }

    public double getZoomLevel() {
        return zoomLevel;
    }

    public float getBarWidth() {
        return barWidth;
    }

    public boolean isCrosshair() {
        return crosshair;
    }

    public boolean isLegendVisible() {
        return legendVisible;
    }

    public ChartView.ChartMode getHoverInfo() {
        return hoverInfo;
    }

    public DrawLayer getLayer() {
        return layer;
    }

    public int[] getGridLines() {
        return gridLines;
    }

    public void setFirstIndex(int firstIndex) {
        this.firstIndex = firstIndex;
    }

    public void setLastIndex(int lastIndex) {
        this.lastIndex = lastIndex;
    }

    public void setAnchorIndex(int anchorIndex) {
        this.anchorIndex = anchorIndex;
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    public void setAutoScale(boolean autoScale) {
        this.autoScale = autoScale;
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setPointCount(int pointCount) {
        this.pointCount = pointCount;
    }

    public void setBarStep(int barStep) {
        this.barStep = barStep;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public void setLabelOffset(int labelOffset) {
        this.labelOffset = labelOffset;
    }

    public void setZoomSteps(int zoomSteps) {
        this.zoomSteps = zoomSteps;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setHovered(boolean hovered) {
        this.hovered = hovered;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setZoomLevel(double zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    public void setBarWidth(float barWidth) {
        this.barWidth = barWidth;
    }

    public void setCrosshair(boolean crosshair) {
        this.crosshair = crosshair;
    }

    public void setViewport(Viewport viewport) {
        this.viewport = viewport;
    }

    public void setLegendVisible(boolean legendVisible) {
        this.legendVisible = legendVisible;
    }

    public void setHoverInfo(ChartView.ChartMode hoverInfo) {
        this.hoverInfo = hoverInfo;
    }

    public void setLayer(DrawLayer layer) {
        this.layer = layer;
    }

    /**
     * When called with an existing array, that same array object is stored and later returned by
     * getGridLines, so changes the caller makes to it show up here.
     */
    public void setGridLines(int... gridLines) {
        this.gridLines = gridLines;
    }

    /**
     * Left edge plus width; for example left 10 and width 100 give 110.
     */
    public int getRight() {
        return left + width;
    }

    /**
     * Copies only the auto-scale flag, the index range, the anchor and the scale factor. Labels,
     * selection, zoom and the viewport stay as they are.
     */
    public void copyFrom(ChartState other) {
        autoScale = other.isAutoScale();
        firstIndex = other.getFirstIndex();
        lastIndex = other.getLastIndex();
        anchorIndex = other.getAnchorIndex();
        scaleFactor = other.getScaleFactor();
    }

    /**
     * Shares the other state's Viewport object instead of copying it, so panning or zooming
     * through either state moves both.
     */
    public void copyViewState(ChartState other) {
        viewport = other.viewport;
        crosshair = other.crosshair;
    }

    /**
     * Overwrites the scaler's drag offset and zoom with the viewport's values, which discards any
     * offset added to the scaler directly.
     */
    void applyTo(Scaler scaler) {
        scaler.applyViewport(viewport);
    }

    /**
     * A viewport must be set first; otherwise this throws NullPointerException.
     */
    public void panBy(float delta) {
        viewport.pan(delta);
    }

    public void zoomBy(float delta) {
        viewport.zoomBy(delta);
    }

    /**
     * Which drawing layer the state targets.
     */
    public enum DrawLayer {
        BACKGROUND,
        CHART_AREA
    }
}
