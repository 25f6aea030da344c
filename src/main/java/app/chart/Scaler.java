/*
 * Maps source values to pixel positions along one axis with a linear scale. It then adds a drag
 * offset, applies an optional zoom around trgMax and an optional flip that mirrors within
 * trgMin..trgMax; toValue runs these steps in reverse. Example: source 0..10 onto pixels 100..300
 * gives 20 pixels per unit, so 2 maps to 140, or to 260 when flipped.
 */
package app.chart;

public class Scaler {
    private final double srcMin;
    private final double srcMax;
    private final long trgMin;
    private final boolean flipped;
    private final double baseScale;
    private final long trgMax;
    private float dragOffset;
    private float zoom = 1f;

    public double getSrcMin() {
        return srcMin;
    }

    public double getSrcMax() {
        return srcMax;
    }

    public long getTrgMax() {
        return trgMax;
    }

    public float getZoom() {
        return zoom;
    }

    public Scaler(double srcMin, double srcMax, long trgMin, long trgMax) {
        this(srcMin, srcMax, trgMin, trgMax, false);
    }

    public Scaler(double srcMin, double srcMax, long trgMin, long trgMax, boolean flipped) {
        this.flipped = flipped;
        this.srcMin = srcMin;
        this.srcMax = srcMax;
        this.trgMin = trgMin;
        this.trgMax = trgMax;
        // An empty source range uses the whole target span as the scale, which avoids dividing by
        // zero.
        baseScale = srcMax == srcMin ? (trgMax - trgMin) : (trgMax - trgMin) / (srcMax - srcMin);
    }

    public int toPixel(long val) {
        // Long.MAX_VALUE marks a missing value and maps to Integer.MAX_VALUE, which toValue turns
        // back into Long.MAX_VALUE.
        if (val == Long.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        int pixel = (int) toScaled(val);
        return flipped ? (int) (trgMax - pixel + trgMin) : pixel;
    }

    private double toScaled(float val) {
        double pixel = trgMin + (val - srcMin) * baseScale + dragOffset;
        // Zoom stretches distances measured from trgMax. With zoom 2 and trgMax 300, pixel 140
        // becomes 300 + (140 - 300) * 2 = -20.
        if (zoom != 1) {
            pixel = (pixel - trgMax) * zoom + trgMax;
        }
        return pixel;
    }

    public float toPixelFloat(long val) {
        if (val == Long.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        float pixel1 = (float) toScaled(val);
        return flipped ? trgMax - pixel1 + trgMin : pixel1;
    }

    public float toPixelExact(float val) {
        if (val == Long.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        float pixel = (float) toScaled(val);
        return flipped ? trgMax - pixel + trgMin : pixel;
    }

    public long toValue(float pixel) {
        if (pixel == Float.MAX_VALUE || pixel == Integer.MAX_VALUE) {
            return Long.MAX_VALUE;
        }
        // Undoes the flip first, then the zoom, then the offset and scale, reversing the order
        // used in toPixel.
        if (flipped) {
            pixel = trgMax - pixel + trgMin;
        }
        if (zoom != 1) {
            pixel = (pixel - trgMax) / zoom + trgMax;
        }
        return Math.round(srcMin + (pixel - dragOffset - trgMin) / baseScale);
    }

    @Override
    public String toString() {
        return "Scaler[" +
                "scale=" + baseScale +
                ", srcMin=" + srcMin +
                ", srcMax=" + srcMax +
                ", trgMin=" + trgMin +
                ", trgMax=" + trgMax +
                ", flip=" + flipped +
                ", dragOffset=" + dragOffset +
                ']';
    }

    /**
     * Builds a new source range with the same targets, flip, drag offset and zoom.
     */
    public Scaler withRange(MinMax minMax) {
        Scaler scaler = new Scaler(minMax.getMin(), minMax.getMax(), trgMin, trgMax, flipped);
        scaler.dragOffset = dragOffset;
        scaler.zoom = zoom;
        return scaler;
    }

    public void applyViewport(Viewport viewport) {
        dragOffset = viewport.getDragOffset();
        zoom = viewport.getZoom();
    }

    public void addDragOffset(float dragOffset) {
        this.dragOffset += dragOffset;
    }

    public void setDragOffset(float dragOffset) {
        this.dragOffset = dragOffset;
    }

    /**
     * Pixels per source unit after zoom; for example, a base scale of 20 at zoom 2 gives 40.
     */
    public float getScale() {
        return (float) (baseScale * zoom);
    }
}
