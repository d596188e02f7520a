/*
 * Stand-in for MPAndroidChart 3.x (not served by any registry here): only the members the app
 * calls. It keeps the data, axes, limits, label counts and formatters the app sets and computes the
 * axis entries; LineChart draws the data sets' lines, the axes' labels and the left axis's limit
 * lines, and nothing more.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends View {

    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private LineData mData;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mPlot = new RectF();

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setData(LineData data) {
        mData = data;
        notifyDataSetChanged();
    }

    public LineData getData() {
        return mData;
    }

    /**
     * Fits each axis to the data where no limit is set and recomputes its label entries.
     */
    public void notifyDataSetChanged() {
        if (mData == null) return;
        mXAxis.calculate(mData.getXMin(), mData.getXMax());
        mAxisLeft.calculate(mData.getYMin(), mData.getYMax());
        mAxisRight.calculate(mData.getYMin(), mData.getYMax());
    }

    /**
     * Draws the left axis's limit lines, each visible data set as a line in its colour, and the
     * labels of the enabled axes at their entries. The plot leaves room for the labels: the widest
     * y label on the left, two lines of x label text below.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) return;
        float density = getResources().getDisplayMetrics().density;
        float labelWidth = 0f;
        mPaint.setTextSize(mAxisLeft.getTextSize() * density);
        if (mAxisLeft.isEnabled()) {
            for (float value : mAxisLeft.mEntries) {
                labelWidth = Math.max(labelWidth, mPaint.measureText(label(mAxisLeft, value)));
            }
        }
        float xTextSize = mXAxis.getTextSize() * density;
        mPlot.set(labelWidth + 8f * density, mPaint.getTextSize(), getWidth() - 2f * xTextSize,
                getHeight() - 2f * xTextSize);

        mPaint.setStyle(Paint.Style.STROKE);
        for (LimitLine limitLine : mAxisLeft.getLimitLines()) {
            mPaint.setColor(limitLine.getLineColor());
            mPaint.setStrokeWidth(limitLine.getLineWidth() * density);
            float y = toY(limitLine.getLimit());
            canvas.drawLine(mPlot.left, y, mPlot.right, y, mPaint);
        }

        canvas.save();
        canvas.clipRect(mPlot);
        mPaint.setStrokeWidth(density);
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            ILineDataSet set = mData.getDataSetByIndex(i);
            if (!set.isVisible() || set.getEntryCount() == 0) continue;
            Path path = new Path();
            path.moveTo(toX(set.getEntryForIndex(0).getX()), toY(set.getEntryForIndex(0).getY()));
            for (int j = 1; j < set.getEntryCount(); j++) {
                path.lineTo(toX(set.getEntryForIndex(j).getX()), toY(set.getEntryForIndex(j).getY()));
            }
            mPaint.setColor(set.getColor());
            canvas.drawPath(path, mPaint);
        }
        canvas.restore();

        mPaint.setStyle(Paint.Style.FILL);
        if (mAxisLeft.isEnabled()) {
            mPaint.setColor(mAxisLeft.getTextColor());
            mPaint.setTextAlign(Paint.Align.RIGHT);
            for (float value : mAxisLeft.mEntries) {
                canvas.drawText(label(mAxisLeft, value), mPlot.left - 4f * density,
                        toY(value) + mPaint.getTextSize() / 3f, mPaint);
            }
        }
        if (mXAxis.isEnabled()) {
            mPaint.setColor(mXAxis.getTextColor());
            mPaint.setTextSize(xTextSize);
            mPaint.setTextAlign(Paint.Align.CENTER);
            for (float value : mXAxis.mEntries) {
                canvas.drawText(label(mXAxis, value), toX(value), mPlot.bottom + 1.5f * xTextSize, mPaint);
            }
        }
    }

    private static String label(AxisBase axis, float value) {
        return axis.getValueFormatter() != null ? axis.getValueFormatter().getAxisLabel(value, axis)
                : String.valueOf(value);
    }

    private float toX(float x) {
        return mPlot.left + fraction(mXAxis, x) * mPlot.width();
    }

    private float toY(float y) {
        return mPlot.bottom - fraction(mAxisLeft, y) * mPlot.height();
    }

    /**
     * Where the value lies between the axis's minimum (0) and maximum (1); 0 for an empty range.
     */
    private static float fraction(AxisBase axis, float value) {
        float range = axis.getAxisMaximum() - axis.getAxisMinimum();
        return range == 0f ? 0f : (value - axis.getAxisMinimum()) / range;
    }

    // Touch, zoom, grid background, extra offsets and animation: not done, so they keep nothing.
    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setScaleXEnabled(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
    }

    public void animateX(int durationMillis) {
    }
}
