package com.live.weather.forecast.bestweatherwidget.forecast.channel.widget_guide;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.i;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.c.a.e_2;
import com.c.a.g_2;
import com.live.weather.forecast.bestweatherwidget.R;
import com.utility.DebugLog;

/**
 * One guide page, showing a description and an image taken from the WidgetGuide passed in the
 * arguments.
 */
public class PagerWidgetGuideItem extends i {

    Unbinder unbinder;

    @BindView(R.id.iv_step_of_guide)
    AppCompatImageView ivStepOfGuide;
    @BindView(R.id.tv_step_description)
    TextView tvStepDescription;

    private WidgetGuide guide;

    public static PagerWidgetGuideItem newInstance(WidgetGuide guide) {

        Bundle bundle = new Bundle();
        // This key must match the one read back in the creation callback.
        bundle.putParcelable("widgetGuide", guide);
        PagerWidgetGuideItem fragment = new PagerWidgetGuideItem();
        fragment.g(bundle);
        return fragment;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        if (i() != null) {

            // Read under the same key written by newInstance.
            guide = i().getParcelable("widgetGuide");
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_widget_guide_item, container, false);
        unbinder = ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);

        tvStepDescription.setText(guide.description);
        loadIcon(k(), guide.imageResId, ivStepOfGuide);
    }

    public void loadIcon(Context context, int drawable, ImageView imageView) {

        // Any exception from the image load is logged, and the view is left as it was.
        try {

            e_2.b(context).a(Integer.valueOf(drawable)).d().a(drawable)
                    .a(g_2.IMMEDIATE)
                    .a(imageView);

        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void g() {
        super.g();

        // Unbinding a second time throws, because the binding clears its target on the first call.
        unbinder.unbind();
    }
}
