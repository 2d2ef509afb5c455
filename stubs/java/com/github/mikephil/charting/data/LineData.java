package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart v3's LineData: the line data sets of a chart.
 */
public class LineData {
    private final List<LineDataSet> mDataSets = new ArrayList<>();

    public void addDataSet(LineDataSet d) {
        if (d != null)
            mDataSets.add(d);
    }

    public List<LineDataSet> getDataSets() {
        return mDataSets;
    }
}
