package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;
import java.util.Locale;

/**
 * Stand-in for MPAndroidChart v3's CombinedChart: draws the line data of its CombinedData over
 * an x axis and a left (and, if enabled, right) y axis, with labels from the axes' formatters.
 * Touch and drag are not handled.
 */
public class CombinedChart extends View {
    /**
     * Only LINE exists here, while the library's DrawOrder also names BAR, BUBBLE, CANDLE and
     * SCATTER and draws each kind in the order the array gives.
     */
    public enum DrawOrder {
        LINE
    }

    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private CombinedData mData;
    private DrawOrder[] mDrawOrder = new DrawOrder[] { DrawOrder.LINE };
    private boolean mDrawGridBackground = false;
    private boolean mDrawBarShadow = false;
    private boolean mDragEnabled = true;
    private boolean mTouchEnabled = true;

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    public Description getDescription() { return mDescription; }
    public Legend getLegend() { return mLegend; }
    public XAxis getXAxis() { return mXAxis; }
    public YAxis getAxisLeft() { return mAxisLeft; }
    public YAxis getAxisRight() { return mAxisRight; }
    public void setDrawGridBackground(boolean enabled) { mDrawGridBackground = enabled; }
    /**
     * The flag is only stored, because no bars are drawn here; in the library it draws a shadow
     * behind each bar.
     */
    public void setDrawBarShadow(boolean enabled) { mDrawBarShadow = enabled; }
    public void setDragEnabled(boolean enabled) { mDragEnabled = enabled; }
    public void setTouchEnabled(boolean enabled) { mTouchEnabled = enabled; }
    public void setDrawOrder(DrawOrder[] order) { mDrawOrder = order; }

    public void setData(CombinedData data) {
        mData = data;
    }

    public CombinedData getData() {
        return mData;
    }

    private float dp(float v) {
        return v * mDensity;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        List<LineDataSet> sets = mData == null || mData.getLineData() == null ? null
                : mData.getLineData().getDataSets();
        if (sets == null || sets.isEmpty()) {
            mPaint.setColor(Color.rgb(247, 189, 51));
            mPaint.setTextSize(dp(12f));
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, mPaint);
            return;
        }

        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE;
        float yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        for (LineDataSet set : sets) {
            for (Entry e : set.getValues()) {
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        }
        if (xMin > xMax) {
            xMin = 0f; xMax = 1f; yMin = 0f; yMax = 1f;
        }
        mXAxis.calculate(xMin, xMax);
        float ySpace = (yMax - yMin) * 0.1f;
        mAxisLeft.calculate(yMin - ySpace, yMax + ySpace);
        mAxisRight.calculate(yMin - ySpace, yMax + ySpace);

        // Content area: room for the y labels at the sides and the x labels below or above.
        mPaint.setTextSize(dp(10f));
        float labelHeight = mPaint.getFontSpacing();
        float xHalf = mXAxis.isEnabled() ? widestLabel(mXAxis) / 2f : 0f;
        float left = dp(8f) + Math.max(xHalf, mAxisLeft.isEnabled() ? widestLabel(mAxisLeft) + dp(5f) : 0f);
        float right = getWidth() - dp(8f) - Math.max(xHalf, mAxisRight.isEnabled() ? widestLabel(mAxisRight) + dp(5f) : 0f);
        boolean xBottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float xSpace = mXAxis.isEnabled() ? labelHeight + dp(5f) : 0f;
        float top = dp(8f) + labelHeight / 2f + (xBottom ? 0f : xSpace);
        float bottom = getHeight() - dp(8f) - (xBottom ? xSpace : labelHeight / 2f);
        RectF content = new RectF(left, top, right, bottom);

        if (mDrawGridBackground) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, mPaint);
        }

        // No grid lines are drawn here, so only the axis lines and labels appear, while the
        // library draws grid lines for each enabled axis by default.
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(dp(1f));
        mPaint.setColor(Color.GRAY);
        if (mXAxis.isEnabled()) {
            float axisY = xBottom ? content.bottom : content.top;
            canvas.drawLine(content.left, axisY, content.right, axisY, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.BLACK);
            mPaint.setTextAlign(Paint.Align.CENTER);
            float baseline = xBottom ? content.bottom + dp(5f) + labelHeight - mPaint.descent()
                    : content.top - dp(5f) - mPaint.descent();
            for (float v : mXAxis.computeAxisValues())
                canvas.drawText(mXAxis.getFormattedLabel(v), toX(v, content), baseline, mPaint);
        }
        drawYAxis(canvas, mAxisLeft, content, true);
        drawYAxis(canvas, mAxisRight, content, false);

        if (mDrawOrder != null)
            for (DrawOrder order : mDrawOrder)
                if (order == DrawOrder.LINE)
                    for (LineDataSet set : sets)
                        drawLine(canvas, set, content);
    }

    private float widestLabel(AxisBase axis) {
        float widest = 0f;
        for (float v : axis.computeAxisValues())
            widest = Math.max(widest, mPaint.measureText(axis.getFormattedLabel(v)));
        return widest;
    }

    private void drawYAxis(Canvas canvas, YAxis axis, RectF content, boolean leftSide) {
        if (!axis.isEnabled())
            return;
        float x = leftSide ? content.left : content.right;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.GRAY);
        canvas.drawLine(x, content.top, x, content.bottom, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.BLACK);
        mPaint.setTextAlign(leftSide ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float labelX = leftSide ? x - dp(5f) : x + dp(5f);
        for (float v : axis.computeAxisValues()) {
            float y = toY(v, axis, content);
            canvas.drawText(axis.getFormattedLabel(v), labelX, y + mPaint.getTextSize() / 2.5f, mPaint);
        }
    }

    private float toX(float x, RectF content) {
        return content.left + (x - mXAxis.mAxisMinimum) / (mXAxis.mAxisMaximum - mXAxis.mAxisMinimum) * content.width();
    }

    private float toY(float y, YAxis axis, RectF content) {
        return content.bottom - (y - axis.mAxisMinimum) / (axis.mAxisMaximum - axis.mAxisMinimum) * content.height();
    }

    private void drawLine(Canvas canvas, LineDataSet set, RectF content) {
        List<Entry> entries = set.getValues();
        if (entries.isEmpty())
            return;
        YAxis axis = set.getAxisDependency() == YAxis.AxisDependency.LEFT ? mAxisLeft : mAxisRight;
        Path path = new Path();
        for (int i = 0; i < entries.size(); i++) {
            float x = toX(entries.get(i).getX(), content);
            float y = toY(entries.get(i).getY(), axis, content);
            if (i == 0)
                path.moveTo(x, y);
            else
                path.lineTo(x, y);
        }

        canvas.save();
        canvas.clipRect(content.left - dp(set.getCircleRadius()), content.top - dp(set.getCircleRadius()),
                content.right + dp(set.getCircleRadius()), content.bottom + dp(set.getCircleRadius()));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(dp(set.getLineWidth()));
        mPaint.setColor(set.getColor());
        canvas.drawPath(path, mPaint);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(dp(set.getValueTextSize()));
        mPaint.setTextAlign(Paint.Align.CENTER);
        for (Entry e : entries) {
            float x = toX(e.getX(), content);
            float y = toY(e.getY(), axis, content);
            mPaint.setColor(set.getCircleColor());
            canvas.drawCircle(x, y, dp(set.getCircleRadius()), mPaint);
            if (set.isDrawCircleHoleEnabled()) {
                mPaint.setColor(set.getCircleHoleColor());
                canvas.drawCircle(x, y, dp(set.getCircleHoleRadius()), mPaint);
            }
            if (set.isDrawValuesEnabled()) {
                mPaint.setColor(set.getValueTextColor());
                canvas.drawText(String.format(Locale.getDefault(), "%.1f", e.getY()), x,
                        y - dp(set.getCircleRadius()) - dp(3f), mPaint);
            }
        }
        canvas.restore();
    }
}
