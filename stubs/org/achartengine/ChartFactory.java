package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Stand-in for the chart library's factory (not served).
 */
public class ChartFactory {
    public static GraphicalView getTimeChartView(Context context, XYMultipleSeriesDataset dataset,
                                                 XYMultipleSeriesRenderer renderer, String format) {
        // Unlike the library, which throws when dataset or renderer is null or their series counts
        // differ, this stub checks nothing.
        return new GraphicalView(context, dataset, renderer, format);
    }
}
