/* Stand-in for MPAndroidChart 2.x (not served as this version): called members only. */
package com.github.mikephil.charting.components;

public class AxisBase {
    int textColor = 0xFF000000;
    int axisLineColor = 0xFF888888;
    float textSize = 10f;
    boolean enabled = true;
    boolean drawGridLines = true;

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setAxisLineColor(int color) {
        axisLineColor = color;
    }

    /**
     * Stored as given; MPAndroidChart clamps the size to 6–24 and converts it from dp.
     */
    public void setTextSize(float size) {
        textSize = size;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getAxisLineColor() {
        return axisLineColor;
    }

    public float getTextSize() {
        return textSize;
    }
}
