/* Stand-in for MPAndroidChart 2.x (not served as this version): called members only. */
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet {
    private final List<BarEntry> entries;
    private int color = 0xFF49BDCA;
    private float barSpacePercent = 15f;

    /**
     * The label is dropped here; MPAndroidChart keeps it for the legend.
     */
    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setBarSpacePercent(float percent) {
        barSpacePercent = percent;
    }

    public List<BarEntry> getYVals() {
        return entries;
    }

    public int getColor() {
        return color;
    }

    public float getBarSpacePercent() {
        return barSpacePercent;
    }
}
