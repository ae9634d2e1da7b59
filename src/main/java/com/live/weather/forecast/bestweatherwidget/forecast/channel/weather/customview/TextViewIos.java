/*
 * A TextView that adds no behaviour of its own; both constructors only pass their arguments to
 * TextView.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewIos extends TextView {

    public TextViewIos(Context context) {
        super(context);
    }

    public TextViewIos(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
