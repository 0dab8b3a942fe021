package org.achartengine.model;

import java.util.ArrayList;
import java.util.Date;

/**
 * Stand-in for the chart library's time series (not served): points of time and value, with the
 * names LocalDetailActivity calls for its extremes (g: largest value, f: latest time, d: earliest
 * time).
 */
public class TimeSeries {
    final String title;
    final ArrayList<double[]> points = new ArrayList<>();
    private double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;

    public TimeSeries(String title) {
        this.title = title;
    }

    public void add(Date time, double value) {
        points.add(new double[]{time.getTime(), value});
        minX = Math.min(minX, time.getTime());
        maxX = Math.max(maxX, time.getTime());
        maxY = Math.max(maxY, value);
    }

    public double g() {
        return maxY;
    }

    public double f() {
        return maxX;
    }

    public double d() {
        return minX;
    }

    public ArrayList<double[]> getPoints() {
        return points;
    }
}
