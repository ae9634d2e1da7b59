// Stand-in for MPAndroidChart 3.0.x Description: the chart's description label. It holds no text
// here, so the stand-in LineChart draws none.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
