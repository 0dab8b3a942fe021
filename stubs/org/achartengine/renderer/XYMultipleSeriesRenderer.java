package org.achartengine.renderer;

import android.graphics.Paint;

import java.util.ArrayList;

/**
 * Stand-in for the chart library's chart renderer (not served), with the settings
 * LocalDetailActivity gives under the names it calls them.
 */
public class XYMultipleSeriesRenderer {
    public final ArrayList<XYSeriesRenderer> renderers = new ArrayList<>();
    public String yTitle = "";
    public float axisTitleTextSize = 12, labelsTextSize = 12;
    public Paint.Align yLabelsAlign = Paint.Align.LEFT;
    public boolean panX, panY, zoomX, zoomY, applyBackground, showGrid, showLegend = true;
    public double[] range = {0, 1, 0, 1};
    public int backgroundColor, axesColor, gridColor, labelsColor, xLabelsColor, yLabelsColor, marginsColor;
    public int[] margins = {20, 30, 10, 20};

    public void a(XYSeriesRenderer renderer) { renderers.add(renderer); }

    public void a(String title) { yTitle = title; }

    public void c(float size) { axisTitleTextSize = size; }

    public void a(float size) { labelsTextSize = size; }

    public void a(Paint.Align align) { yLabelsAlign = align; }

    public void a(boolean x, boolean y) { panX = x; panY = y; }

    public void b(boolean x, boolean y) { zoomX = x; zoomY = y; }

    public void a(double[] range) { this.range = range; }

    public void b(int color) { backgroundColor = color; }

    public void a(boolean apply) { applyBackground = apply; }

    public void d(boolean show) { showGrid = show; }

    public void d(int color) { axesColor = color; }

    public void r(int color) { gridColor = color; }

    public void c(int color) { labelsColor = color; }

    public void v(int color) { xLabelsColor = color; }

    /**
     * The axis argument is ignored, so one Y-label colour covers every axis, whereas the chart
     * library's renderer keeps a separate Y-label colour for each scale.
     */
    public void a(int axis, int color) { yLabelsColor = color; }

    public void e(boolean show) { showLegend = show; }

    public void a(int[] margins) { this.margins = margins; }

    public void q(int color) { marginsColor = color; }
}
