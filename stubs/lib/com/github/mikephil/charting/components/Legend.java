/* Stand-in for MPAndroidChart 2.x (not served as this version): called members only. */
package com.github.mikephil.charting.components;

public class Legend {
    public void setEnabled(boolean enabled) {
    }
}
