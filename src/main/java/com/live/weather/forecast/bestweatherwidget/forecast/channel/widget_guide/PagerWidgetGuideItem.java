/*
 * Shows one guide page: a WidgetGuide's description text and its image. newInstance stores the
 * guide in the arguments bundle, onCreate reads it back, and onViewCreated fills the bound views,
 * loading the image through Glide. Because the guide travels in the arguments, a page the pager
 * adapter rebuilds after saving its state still gets its guide.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.widget_guide;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.live.weather.forecast.bestweatherwidget.R;
import com.utility.DebugLog;

public class PagerWidgetGuideItem extends Fragment {

    Unbinder unbinder;

    @BindView(R.id.iv_step_of_guide)
    AppCompatImageView ivStepOfGuide;
    @BindView(R.id.tv_step_description)
    TextView tvStepDescription;

    /**
     * This stays null when the fragment has no arguments, and onViewCreated reads it without a
     * check, so pages must be created through newInstance.
     */
    private WidgetGuide guide;

    public static PagerWidgetGuideItem newInstance(WidgetGuide guide) {

        Bundle bundle = new Bundle();
        // The key must match the one read in onCreate.
        bundle.putParcelable("widgetGuide", guide);
        PagerWidgetGuideItem fragment = new PagerWidgetGuideItem();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {

            guide = getArguments().getParcelable("widgetGuide");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_widget_guide_item, container, false);
        unbinder = ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvStepDescription.setText(guide.description);
        loadIcon(getContext(), guide.imageResId, ivStepOfGuide);
    }

    public void loadIcon(Context context, int drawable, ImageView imageView) {

        try {

            // The drawable id is passed as an Integer so Glide loads it as a resource. The same id
            // also serves as the placeholder, so the image appears at once. dontAnimate skips the
            // fade-in.
            Glide.with(context).load(Integer.valueOf(drawable)).dontAnimate().placeholder(drawable)
                    .priority(Priority.IMMEDIATE)
                    .into(imageView);

        } catch (Exception e) {
            // Load errors thrown here are logged, and the view is left as it was.
            DebugLog.loge(e);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        unbinder.unbind();
    }
}
