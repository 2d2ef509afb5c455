/*
 * Configures a CombinedChart as a fixed, non-interactive line graph of twelve monthly integer
 * values taken from a JSONArray. The constructor finds the largest value to size and label the
 * left axis, labels the bottom axis with month abbreviations, and then attaches the line built by
 * buildLineData(). All setup happens once in the constructor; the object keeps the chart and
 * context only for that build.
 */
package com.ralvetro.kecportal;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import com.github.mikephil.charting.charts.CombinedChart;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class MonthlyChart {
    /**
     * Index 0 is a placeholder so that x positions 1 to 12 line up with Jan to Dec; the bottom
     * axis runs from 0 to 12.
     */
    protected String[] monthNames = new String[] {
            "0", "Jan", "Feb", "Mar", "Apr",
            "May", "Jun", "Jul", "Aug", "Sep",
            "Oct", "Nov", "Dec"
    };

    private Context context;
    private CombinedChart chart;

    public MonthlyChart(CombinedChart chart, Context context, JSONArray jsonArray) {
        this.chart = chart;
        this.context = context;

        chart.getDescription().setEnabled(false);
        chart.setBackgroundColor(Color.WHITE);
        chart.setDrawGridBackground(false);
        chart.setDrawBarShadow(false);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        chart.setDragEnabled(false);
        chart.setTouchEnabled(false);

        CombinedChart.DrawOrder[] order = new CombinedChart.DrawOrder[] {
                CombinedChart.DrawOrder.LINE
        };

        // Starts at 0, so negative values never raise the maximum, and an element that is not an
        // int is logged and left out of the maximum.
        int maxY = 0;
        for(int i = 0; i < jsonArray.length(); i++) {
            try {
                maxY = Math.max(maxY, jsonArray.getInt(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // One label per whole number from 0 to maxY; for maxY = 3 this gives "0", "1.0", "2.0",
        // "3.0", and the axis shows 4 labels from 0 to 3.
        final List<String> yLabels = new ArrayList<>();
        for (int i = 0; i <= maxY; i++) {
            if (i == 0)
                yLabels.add(String.format(Locale.getDefault(), "%d", i));
            else
                yLabels.add(String.format(Locale.getDefault(), "%d.0", i));
        }

        chart.setDrawOrder(order);
        chart.getLegend().setEnabled(false);

        AxisBase axis = chart.getAxisLeft();
        axis.setAxisMinimum(0f);
        axis.setGranularity(1f);
        axis.setLabelCount(maxY + 1);

        axis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The modulo keeps the index inside the label list, so a value past maxY wraps
                // back to the start of the list.
                return yLabels.get((int)value % yLabels.size());
            }
        });

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisMinimum(0f);
        xAxis.setGranularity(1f);
        // 13 labels cover the placeholder at 0 plus the twelve months.
        xAxis.setLabelCount(13);

        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return monthNames[(int)value % monthNames.length];
            }
        });

        CombinedData data = new CombinedData();
        data.setData(buildLineData(jsonArray));

        xAxis.setAxisMaximum(monthNames.length - 1);
        // Fixing both maximums keeps the axes tied to the label lists, so every drawn position has
        // a matching label.
        axis.setAxisMaximum(yLabels.size() - 1);

        chart.setData(data);
        chart.invalidate();
    }

    private LineData buildLineData(JSONArray jsonArray) {
        LineData lineData = new LineData();
        ArrayList<Entry> entries = new ArrayList<>();

        try {
            // Array elements 0 to 11 become points at x = 1 to 12. If the array has fewer than 12
            // ints, the first failing getInt stops the sequence, and only the points added before
            // it are drawn.
            entries.add(new Entry(1, jsonArray.getInt(0)));
            entries.add(new Entry(2, jsonArray.getInt(1)));
            entries.add(new Entry(3, jsonArray.getInt(2)));
            entries.add(new Entry(4, jsonArray.getInt(3)));
            entries.add(new Entry(5, jsonArray.getInt(4)));
            entries.add(new Entry(6, jsonArray.getInt(5)));
            entries.add(new Entry(7, jsonArray.getInt(6)));
            entries.add(new Entry(8, jsonArray.getInt(7)));
            entries.add(new Entry(9, jsonArray.getInt(8)));
            entries.add(new Entry(10, jsonArray.getInt(9)));
            entries.add(new Entry(11, jsonArray.getInt(10)));
            entries.add(new Entry(12, jsonArray.getInt(11)));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LineDataSet set = new LineDataSet(entries, "");
        set.setColor(ContextCompat.getColor(context, R.color.blueBtnBg));
        set.setLineWidth(2.5f);
        set.setCircleColor(ContextCompat.getColor(context, R.color.blueBtnBg));
        set.setCircleRadius(5f);
        set.setDrawCircleHole(false);
        set.setFillColor(ContextCompat.getColor(context, R.color.blueBtnBg));
        set.setMode(LineDataSet.Mode.LINEAR);
        set.setHighlightEnabled(false);
        // Point values are not drawn, so the value text size and color below do not show.
        set.setDrawValues(false);
        set.setValueTextSize(10f);
        set.setValueTextColor(Color.rgb(240, 238, 70));
        set.setAxisDependency(YAxis.AxisDependency.LEFT);

        lineData.addDataSet(set);
        return lineData;
    }

}
