// Stand-in for MPAndroidChart 3.0.x LineData: the data sets a LineChart draws.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData {
    private final List<ILineDataSet> mDataSets;

    public LineData(List<ILineDataSet> dataSets) {
        mDataSets = dataSets;
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    public ILineDataSet getDataSetByIndex(int index) {
        return mDataSets.get(index);
    }

    /** The stand-in chart takes the value ranges from the entries each time it draws, so there is
     *  nothing cached to recompute here. */
    public void notifyDataChanged() {
    }

    /** The stand-in chart has no touch highlighting, so this changes nothing. */
    public void setHighlightEnabled(boolean enabled) {
    }
}
