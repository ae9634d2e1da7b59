/*
 * Runs a four-page walkthrough in a ViewPager, with a circle indicator and a next button whose
 * text and icon follow the selected page. onCreateView inflates the layout and binds the view
 * fields. onViewCreated then fills the step list, hands that same list to the pager adapter and
 * keeps the button in sync through a page-change listener. The button moves forward one page, and
 * on the last page it asks the activity to go back. onDestroyView releases the bindings, so the
 * view fields are null between onDestroyView and the next onCreateView.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.widget_guide;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.live.weather.forecast.bestweatherwidget.R;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.indicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class AppWidgetsGuideFragment extends Fragment {

    /**
     * Set in onCreateView and used once in onDestroyView, which nulls every bound view field.
     */
    private Unbinder unbinder;

    @BindView(R.id.pager_widget_guide)
    ViewPager pagerWidgetGuide;
    @BindView(R.id.circle_pager)
    CirclePageIndicator circlePager;
    @BindView(R.id.tv_next_guide)
    TextView tvNextGuide;
    @BindView(R.id.iv_next_guide)
    AppCompatImageView ivNextGuide;

    private Context context;
    /**
     * The adapter keeps this same list instance, so addGuideSteps refills it in place and the
     * adapter sees the new contents.
     */
    private List<WidgetGuide> guideSteps = new ArrayList<>();
    private WidgetGuidePagerAdapter guideAdapter;

    /**
     * The arguments bundle is empty, so this is the same as the no-argument constructor the system
     * uses when it recreates the fragment.
     */
    public static AppWidgetsGuideFragment newInstance() {

        Bundle bundle = new Bundle();
        AppWidgetsGuideFragment fragment = new AppWidgetsGuideFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_widget_guide, container, false);
        unbinder = ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        circlePager.setStrokeColor(Color.BLUE);
        circlePager.setFillColor(Color.BLUE);
        // This must run before the adapter is built and before updateNextButton, because both
        // depend on guideSteps.size().
        addGuideSteps();

        // A child fragment manager is used because the page fragments live inside this fragment.
        guideAdapter = new WidgetGuidePagerAdapter(getChildFragmentManager(), guideSteps);
        pagerWidgetGuide.setAdapter(guideAdapter);
        circlePager.setViewPager(pagerWidgetGuide);

        // Adding a listener does not report the page that is already showing, so the button is set
        // for page 0 here.
        updateNextButton(0);
        pagerWidgetGuide.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                updateNextButton(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void addGuideSteps() {

        // When the view is created again, onViewCreated runs again. Without clearing first, the
        // list would grow from four steps to eight.
        guideSteps.clear();
        
        guideSteps.add(new WidgetGuide(getString(R.string.lbl_guide_app_widgets_step_0), R.drawable.guide_step_0));
        guideSteps.add(new WidgetGuide(getString(R.string.lbl_guide_app_widgets_step_1), R.drawable.guide_step_1));
        guideSteps.add(new WidgetGuide(getString(R.string.lbl_guide_app_widgets_step_2), R.drawable.guide_step_2));
        guideSteps.add(new WidgetGuide(getString(R.string.lbl_guide_app_widgets_step_3), R.drawable.guide_step_3));
    }

    /**
     * With four steps, position 3 shows the "got it" label and check icon, and positions 0 to 2
     * show "next" and an arrow.
     */
    private void updateNextButton(int position) {

        if (position == guideSteps.size() - 1) {

            tvNextGuide.setText(getString(R.string.lbl_ok_got_it));
            ivNextGuide.setImageResource(R.drawable.ic_check_black_24dp);
        } else {

            tvNextGuide.setText(getString(R.string.lbl_next));
            ivNextGuide.setImageResource(R.drawable.ic_arrow_right_black_24dp);
        }
    }

    @OnClick(R.id.ll_next_page)
    void onNextGuide() {

        // On the last page (index 3) the guide closes through the activity's back handling.
        // Otherwise setCurrentItem moves one page forward, which fires onPageSelected and so
        // updates the button.
        if (pagerWidgetGuide.getCurrentItem() == guideSteps.size() - 1) {
            getActivity().onBackPressed();
        } else {

            pagerWidgetGuide.setCurrentItem(pagerWidgetGuide.getCurrentItem() + 1);
        }
    }

    // Empty handler bound to the container view.
    @OnClick(R.id.rl_container)
    void fakeClick() {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The views are unbound here, so none of the bound fields may be used after this point.
        unbinder.unbind();
    }
}
