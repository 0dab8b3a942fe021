package org.achartengine.model;

import java.util.ArrayList;

/**
 * Stand-in for the chart library's dataset (not served): the series a chart draws, in order.
 */
public class XYMultipleSeriesDataset {
    public final ArrayList<TimeSeries> series = new ArrayList<>();

    public void a(TimeSeries timeSeries) {
        series.add(timeSeries);
    }
}
