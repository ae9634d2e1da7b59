// Stand-in for MPAndroidChart 3.0.x YAxis: a vertical axis (see AxisBase); the stand-in LineChart
// scales its lines to the left one.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
