package org.achartengine.renderer;

/**
 * Stand-in for the chart library's series renderer (not served): colour (b), fill below the line
 * (a boolean), line width (a float) and the point style (a int).
 */
public class XYSeriesRenderer {
    public int color = 0xFF000000;
    public boolean fillBelowLine;
    public float lineWidth = 1f;
    public int pointStyle;

    public void b(int color) {
        this.color = color;
    }

    public void a(boolean fillBelowLine) {
        this.fillBelowLine = fillBelowLine;
    }

    public void a(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void a(int pointStyle) {
        this.pointStyle = pointStyle;
    }
}
