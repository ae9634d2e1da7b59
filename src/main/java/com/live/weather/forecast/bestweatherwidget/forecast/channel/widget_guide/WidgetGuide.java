package com.live.weather.forecast.bestweatherwidget.forecast.channel.widget_guide;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One step of the widget guide: its description and the picture shown with it. Parcelable so it
 * can travel in a page fragment's arguments.
 */
public class WidgetGuide implements Parcelable {

    public String description;
    public int imageResId;

    public WidgetGuide(String description, int imageResId) {

        this.description = description;
        this.imageResId = imageResId;
    }

    protected WidgetGuide(Parcel in) {
        description = in.readString();
        imageResId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(description);
        dest.writeInt(imageResId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WidgetGuide> CREATOR = new Creator<WidgetGuide>() {
        @Override
        public WidgetGuide createFromParcel(Parcel in) {
            return new WidgetGuide(in);
        }

        @Override
        public WidgetGuide[] newArray(int size) {
            return new WidgetGuide[size];
        }
    };
}
