/*
 * Renders a chart snapshot into a bitmap on a background thread and returns it to a
 * ChartEventListener surface. run takes the size and colors from the surface, lets the
 * ChartDataSnapshot paint onto a new canvas, and passes a bitmap-backed snapshot to onDataUpdate
 * unless paint reports cancellation. cancel, called from another thread, releases the snapshot.
 * Failures go to the surface's onError.
 */
package atws.shared.chart;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import app.chart.ChartTask;
import model.ActivityModel;
import app.study.ChartDataSource;
import utils.AppLog;
import atws.shared.AppResources.StringKey;
import atws.shared.resources.ResourceStrings;
import atws.shared.util.ViewUtils;

public class ChartBitmapThread extends Thread {
    private ChartEventListener surface;
    private ChartDataSnapshot paintData;
    private ChartDataSource dataSource;
    private final ActivityModel request;
    private final float scale;

    public ActivityModel getRequest() {
        return request;
    }

    /**
     * Copies the field to a local because run's finally block may set it to null at the same time.
     */
    public void cancel() {
        ChartDataSnapshot data = paintData;
        if (data != null) {
            data.release();
        }
    }

    public ChartBitmapThread(ChartEventListener surface, ChartDataSource data, ActivityModel r, ChartDataSnapshot paintData, float scale) {
        this.surface = surface;
        this.paintData = paintData;
        this.dataSource = data;
        this.request = r;
        this.scale = scale;
        setName("ChartBitmapThread " + r);
    }

    @Override
    public void run() {
        // This local ChartTask shadows the ActivityModel field of the same name, which is referred
        // to as this.request below.
        ChartTask request = dataSource.getTask();
        try {
            // ChartController answers getChartHeight with its paint width and getChartWidth with
            // its paint height, so the bitmap ends up paint width by paint height.
            int bitmapWidth = surface.getChartHeight();
            int bitmapHeight = surface.getChartWidth();
            // Returning here still runs the finally block but skips the finish log at the end.
            if (bitmapWidth <= 0 || bitmapHeight <= 0 || !surface.canHandle(this.request)) {
                return;
            }
            ChartColors renderer = surface.getRenderer();
            // Opaque styles take 2 bytes per pixel instead of 4: a 1000 by 600 chart needs 1.2 MB
            // rather than 2.4 MB.
            Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, renderer.hasAlpha() ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);

            boolean cancelled = paintData.paint(canvas, bitmapWidth, bitmapHeight, renderer, scale);
            if (!cancelled) {
                surface.onDataUpdate(request, new ChartDataSnapshot(bitmap, paintData.getPaintInfo(), null));
            }
        } catch (Exception e) {
            AppLog.error("Failed to show chart data", e);
            surface.onError(ChartController.unableToRetrieveMessage, request);
        } catch (OutOfMemoryError e) {
            AppLog.error("Failed to show chart data OutOfMemoryError", e);
            ViewUtils.releaseMemory();
            surface.onError(ResourceStrings.getString(StringKey.CHART_LOW_MEMORY), request);
        } finally {
            surface = null;
            dataSource = null;
            paintData = null;
        }
        AppLog.info("ChartBitmapThread finished: " + request.getName());
    }
}
