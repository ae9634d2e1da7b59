// Stand-in for MPAndroidChart 3.0.x Legend: the chart's legend; the stand-in LineChart draws none.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
