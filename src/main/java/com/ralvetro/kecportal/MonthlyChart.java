package com.ralvetro.kecportal;

import android.content.Context;
import android.graphics.Color;

import c.c.a.a.c.a_2;
import c.c.a.a.c.h;
import c.c.a.a.c.i;
import c.c.a.a.d.l;
import c.c.a.a.d.n;
import c.c.a.a.d.o;
import c.c.a.a.d.p;
import c.c.a.a.e.d_2;

import com.github.mikephil.charting.charts.CombinedChart;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Draws twelve monthly integer values as one line on a CombinedChart, with touch and drag turned
 * off.
 */
public class MonthlyChart {
    /**
     * Index 0 is a placeholder, so the x values 1 to 12 index the month names directly.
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

        chart.getDescription().a(false);
        chart.setBackgroundColor(Color.WHITE);
        chart.setDrawGridBackground(false);
        chart.setDrawBarShadow(false);

        i rightAxis = chart.getAxisRight();
        rightAxis.a(false);

        chart.setDragEnabled(false);
        chart.setTouchEnabled(false);

        CombinedChart.DrawOrder[] order = new CombinedChart.DrawOrder[] {
                CombinedChart.DrawOrder.LINE
        };

        // maxY starts at 0, so negative or unreadable values still produce at least the label "0".
        // Entries that are not ints are skipped.
        int maxY = 0;
        for(int i = 0; i < jsonArray.length(); i++) {
            try {
                maxY = Math.max(maxY, jsonArray.getInt(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // There is one label per integer from 0 to maxY. For example, maxY 3 gives "0", "1.0",
        // "2.0", "3.0".
        final List<String> yLabels = new ArrayList<>();
        for (int i = 0; i <= maxY; i++) {
            if (i == 0)
                yLabels.add(String.format(Locale.getDefault(), "%d", i));
            else
                yLabels.add(String.format(Locale.getDefault(), "%d.0", i));
        }

        chart.setDrawOrder(order);
        chart.getLegend().a(false);

        a_2 axis = chart.getAxisLeft();
        axis.b(0f);
        axis.c(1f);
        axis.b(maxY + 1);

        axis.a(new d_2() {
            @Override
            public String a(float value, a_2 axis) {
                // The modulo keeps the index inside the label list. With maxY 3, a value of 4 maps
                // back to "0".
                return yLabels.get((int)value % yLabels.size());
            }
        });

        h xAxis = chart.getXAxis();
        xAxis.a(h.a_2.BOTTOM);
        xAxis.b(0f);
        xAxis.c(1f);
        xAxis.b(13);

        xAxis.a(new d_2() {
            @Override
            public String a(float value, a_2 axis) {
                // There are 13 names, so value 13 wraps around to "0".
                return monthNames[(int)value % monthNames.length];
            }
        });

        l data = new l();
        data.a(buildLineData(jsonArray));

        // These values are 12 and maxY respectively.
        xAxis.a((float)(monthNames.length - 1));
        axis.a((float)(yLabels.size() - 1));

        chart.setData(data);
        chart.invalidate();
    }

    private o buildLineData(JSONArray jsonArray) {
        o combinedData = new o();
        ArrayList<n> entries = new ArrayList<>();

        try {
            // Array indices 0 to 11 become x positions 1 to 12. If an element fails, the entries
            // before it are kept and the rest are dropped.
            entries.add(new n(1, jsonArray.getInt(0)));
            entries.add(new n(2, jsonArray.getInt(1)));
            entries.add(new n(3, jsonArray.getInt(2)));
            entries.add(new n(4, jsonArray.getInt(3)));
            entries.add(new n(5, jsonArray.getInt(4)));
            entries.add(new n(6, jsonArray.getInt(5)));
            entries.add(new n(7, jsonArray.getInt(6)));
            entries.add(new n(8, jsonArray.getInt(7)));
            entries.add(new n(9, jsonArray.getInt(8)));
            entries.add(new n(10, jsonArray.getInt(9)));
            entries.add(new n(11, jsonArray.getInt(10)));
            entries.add(new n(12, jsonArray.getInt(11)));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        p set = new p(entries, "");
        set.e(b.g.e.a_2.a(context, R.color.blueBtnBg));
        set.c(2.5f);
        set.h(b.g.e.a_2.a(context, R.color.blueBtnBg));
        set.d(5f);
        set.c(false);
        set.g(b.g.e.a_2.a(context, R.color.blueBtnBg));
        set.a(p.a_2.LINEAR);
        set.a(false);
        set.b(false);
        set.b(10f);
        set.f(Color.rgb(240, 238, 70));
        set.a(i.a_2.LEFT);

        combinedData.a(set);
        return combinedData;
    }

}
