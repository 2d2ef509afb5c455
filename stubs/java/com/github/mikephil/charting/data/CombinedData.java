package com.github.mikephil.charting.data;

/**
 * Stand-in for MPAndroidChart v3's CombinedData: holds the data of each chart type; only line
 * data here.
 */
public class CombinedData {
    private LineData mLineData;

    public void setData(LineData data) {
        mLineData = data;
    }

    public LineData getLineData() {
        return mLineData;
    }
}
