// Stand-in for MPAndroidChart 3.0.x XAxis: the chart's horizontal axis (see AxisBase).
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
