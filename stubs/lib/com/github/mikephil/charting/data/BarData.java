/* Stand-in for MPAndroidChart 2.x (not served as this version): called members only. */
package com.github.mikephil.charting.data;

import java.util.List;

/** The x labels and the data sets of a bar chart. */
public class BarData {
    private final List<String> xVals;
    private final List<BarDataSet> dataSets;
    private int valueTextColor = 0xFF000000;

    public BarData(List<String> xVals, List<BarDataSet> dataSets) {
        this.xVals = xVals;
        this.dataSets = dataSets;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public List<String> getXVals() {
        return xVals;
    }

    public List<BarDataSet> getDataSets() {
        return dataSets;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }
}
