// Stand-in for MPAndroidChart 3.0.x ComponentBase: what every chart component has. The stand-in
// LineChart draws no component, so enabling or disabling one changes nothing.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    public void setEnabled(boolean enabled) {
    }
}
