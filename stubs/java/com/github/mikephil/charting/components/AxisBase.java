package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for MPAndroidChart v3's AxisBase: range, label count, granularity and label formatter
 * of one chart axis. CombinedChart reads them when it draws.
 */
public abstract class AxisBase extends ComponentBase {
    protected IAxisValueFormatter mAxisValueFormatter;
    protected int mLabelCount = 6;
    protected float mGranularity = 1f;
    protected boolean mGranularityEnabled = false;
    protected boolean mCustomAxisMin = false;
    protected boolean mCustomAxisMax = false;
    public float mAxisMinimum = 0f;
    public float mAxisMaximum = 0f;

    public void setAxisMinimum(float min) {
        mCustomAxisMin = true;
        mAxisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        mCustomAxisMax = true;
        mAxisMaximum = max;
    }

    public void setGranularity(float granularity) {
        mGranularity = granularity;
        mGranularityEnabled = true;
    }

    public void setLabelCount(int count) {
        mLabelCount = Math.max(2, Math.min(25, count));
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        mAxisValueFormatter = formatter;
    }

    /** Takes the data's range for each end that was not set by hand. */
    public void calculate(float dataMin, float dataMax) {
        if (!mCustomAxisMin)
            mAxisMinimum = dataMin;
        if (!mCustomAxisMax)
            mAxisMaximum = dataMax;
        if (mAxisMaximum <= mAxisMinimum)
            mAxisMaximum = mAxisMinimum + 1f;
    }

    /** The values that get a label: a round step at most labelCount times over the range. */
    public List<Float> computeAxisValues() {
        List<Float> values = new ArrayList<>();
        // The step is the plain range divided by the label count; the library rounds it to a
        // significant figure, so its labels fall on rounder values.
        float interval = (mAxisMaximum - mAxisMinimum) / mLabelCount;
        if (mGranularityEnabled && interval < mGranularity)
            interval = mGranularity;
        if (interval <= 0f)
            return values;
        double first = Math.ceil(mAxisMinimum / interval) * interval;
        for (double v = first; v <= mAxisMaximum + interval * 1e-4; v += interval)
            values.add((float) v);
        return values;
    }

    public String getFormattedLabel(float value) {
        if (mAxisValueFormatter != null)
            return mAxisValueFormatter.getFormattedValue(value, this);
        return String.format(Locale.getDefault(), value == Math.rint(value) ? "%.0f" : "%.1f", value);
    }
}
