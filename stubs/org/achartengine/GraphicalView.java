package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.ViewGroup;

import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the chart library's chart view (not served): draws each time series of the dataset
 * over the renderer's range, filled below its line where the renderer says so, with grid, axes,
 * the y title and the first and last times.
 */
public class GraphicalView extends View {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final SimpleDateFormat format;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Unlike the library's view, which is built around a chart object and can pan and zoom on
     * touch, this stub takes the dataset and renderer directly and handles no touch.
     */
    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String format) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        this.format = new SimpleDateFormat(format.replace("\n", " "));
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int[] m = renderer.margins;
        float left = m[1] + renderer.labelsTextSize, top = m[0] + renderer.axisTitleTextSize;
        float right = getWidth() - m[3], bottom = getHeight() - m[2] - renderer.labelsTextSize;
        double[] r = renderer.range;
        double spanX = r[1] > r[0] ? r[1] - r[0] : 1, spanY = r[3] > r[2] ? r[3] - r[2] : 1;
        canvas.drawColor(renderer.marginsColor);
        paint.setStyle(Paint.Style.FILL);
        if (renderer.applyBackground) {
            paint.setColor(renderer.backgroundColor);
            canvas.drawRect(left, top, right, bottom, paint);
        }
        if (renderer.showGrid) {
            paint.setColor(renderer.gridColor);
            for (int i = 1; i < 4; i++) {
                float y = top + (bottom - top) * i / 4;
                canvas.drawLine(left, y, right, y, paint);
            }
        }
        for (int i = 0; i < dataset.series.size() && i < renderer.renderers.size(); i++) {
            TimeSeries series = dataset.series.get(i);
            XYSeriesRenderer seriesRenderer = renderer.renderers.get(i);
            if (series.getPoints().isEmpty()) {
                continue;
            }
            Path path = new Path();
            float firstX = 0, lastX = 0;
            for (int j = 0; j < series.getPoints().size(); j++) {
                double[] point = series.getPoints().get(j);
                float x = (float) (left + (point[0] - r[0]) / spanX * (right - left));
                float y = (float) (bottom - (point[1] - r[2]) / spanY * (bottom - top));
                if (j == 0) {
                    path.moveTo(x, y);
                    firstX = x;
                } else {
                    path.lineTo(x, y);
                }
                lastX = x;
            }
            paint.setColor(seriesRenderer.color);
            if (seriesRenderer.fillBelowLine) {
                path.lineTo(lastX, bottom);
                path.lineTo(firstX, bottom);
                path.close();
                paint.setStyle(Paint.Style.FILL);
            } else {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Math.max(1f, seriesRenderer.lineWidth));
            }
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(renderer.axesColor);
        canvas.drawLine(left, top, left, bottom, paint);
        canvas.drawLine(left, bottom, right, bottom, paint);
        paint.setTextSize(renderer.axisTitleTextSize);
        paint.setColor(renderer.labelsColor);
        canvas.drawText(renderer.yTitle, left, top - 4, paint);
        paint.setTextSize(renderer.labelsTextSize);
        paint.setColor(renderer.xLabelsColor);
        canvas.drawText(format.format(new Date((long) r[0])), left, getHeight() - m[2], paint);
        String end = format.format(new Date((long) r[1]));
        canvas.drawText(end, right - paint.measureText(end), getHeight() - m[2], paint);
    }
}
