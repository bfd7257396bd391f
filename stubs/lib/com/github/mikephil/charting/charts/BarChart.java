/* Stand-in for MPAndroidChart 2.x (not served as this version): called members only. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

/** A plain View that keeps the data and draws one bar per entry, labels under them. */
public class BarChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;
    private int gridBackgroundColor = 0xFFF0F0F0;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(BarData data) {
        this.data = data;
    }

    public BarData getData() {
        return data;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setGridBackgroundColor(int color) {
        gridBackgroundColor = color;
    }

    /**
     * Ignored in this stub; MPAndroidChart keeps the colour for its chart border.
     */
    public void setBorderColor(int color) {
    }

    public void setDescription(String description) {
    }

    /**
     * Only schedules one redraw; MPAndroidChart animates the bars over the given durations.
     */
    public void animateXY(int durationX, int durationY) {
        invalidate();
    }

    public void setDrawBarShadow(boolean draw) {
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(gridBackgroundColor);
        if (data == null || data.getXVals().isEmpty())
            return;
        float labelSpace = xAxis.getTextSize() * getResources().getDisplayMetrics().scaledDensity * 1.5f;
        float bottom = getHeight() - labelSpace;
        float slot = (float) getWidth() / data.getXVals().size();
        float max = 0;
        for (BarDataSet set : data.getDataSets())
            for (BarEntry entry : set.getYVals())
                max = Math.max(max, entry.getVal());
        for (BarDataSet set : data.getDataSets()) {
            paint.setColor(set.getColor());
            float space = slot * set.getBarSpacePercent() / 200f;
            for (BarEntry entry : set.getYVals()) {
                float height = max > 0 ? bottom * entry.getVal() / max : 0;
                float left = entry.getXIndex() * slot + space;
                canvas.drawRect(left, bottom - height, left + slot - 2 * space, bottom, paint);
            }
        }
        paint.setColor(xAxis.getAxisLineColor());
        canvas.drawLine(0, bottom, getWidth(), bottom, paint);
        paint.setColor(xAxis.getTextColor());
        paint.setTextSize(labelSpace / 1.5f);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < data.getXVals().size(); i++)
            canvas.drawText(data.getXVals().get(i), i * slot + slot / 2, getHeight() - labelSpace / 4, paint);
    }
}
