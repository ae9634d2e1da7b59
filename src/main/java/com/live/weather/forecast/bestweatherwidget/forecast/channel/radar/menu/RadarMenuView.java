/*
 * Builds the radar-type drop menu: it inflates a layout, loads the radar types, resolves the saved
 * selection and shows the types two per row in a RecyclerView. The constructor runs loadRadarTypes
 * before initViews, so the adapter is created with the selection already known. As the adapter's
 * listener, it checks the network on every tap. It then saves the chosen type, moves the adapter's
 * highlight and forwards the choice to the RadarTypeListener given at construction.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.radar.menu;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.live.weather.forecast.bestweatherwidget.R;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.base.BaseWidget;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.PreferenceHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.radar.RadarType;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.radar.RadarTypeListener;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.radar.adapter.RadarTypeAdapter;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.radar2.RadarUtils;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

public class RadarMenuView extends BaseWidget implements RadarSelectListener {

    /**
     * The same list object is handed to the adapter, so the adapter shows whatever this list
     * holds.
     */
    private List<RadarType> radarTypes = new ArrayList<>();
    private View dropMenuView;

    private String selectedType = "";

    private RadarTypeAdapter adapter;

    private RadarTypeListener parent;
    private Context context;
    private RecyclerView recyclerView;

    public RadarMenuView(Context context, RadarTypeListener listener) {
        super(context);
        this.parent = listener;
        this.context = context;
        initLayout();
    }

    public void initLayout() {
        dropMenuView = LayoutInflater.from(context).inflate(R.layout.subview_drop_menu, null);
        addView(dropMenuView);
        // Must run before initViews, which builds the adapter from radarTypes and selectedType.
        loadRadarTypes();
        initViews();
    }

    private void loadRadarTypes() {
        radarTypes.clear();
        radarTypes.addAll(RadarUtils.getRadarTypes(context));

        // Default to the first radar type when none has been chosen yet
        selectedType = PreferenceHelper.getRadarType(context);
        // When nothing is saved, get(0) is read, so RadarUtils must return at least one type; the
        // default is also written back so later reads agree.
        if (selectedType.isEmpty()) {
            selectedType = radarTypes.get(0).type;
            PreferenceHelper.setRadarType(context, selectedType);
        }
    }

    @Override
    protected void initViews() {
        adapter = new RadarTypeAdapter(context, radarTypes, this, selectedType);

        recyclerView = dropMenuView.findViewById(R.id.rv_drop_menu);

        // Two columns per row.
        GridLayoutManager layoutManager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onRadarTypeSelected(RadarType radarType) {
        // Without a connection the tap only shows a toast: the saved type, the highlight and the
        // parent are all left unchanged.
        if (!UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }

        selectedType = radarType.type;
        // Saved before the parent is told, so a read of PreferenceHelper.getRadarType inside the
        // callback already sees the new type.
        PreferenceHelper.setRadarType(context, selectedType);

        adapter.setSelectedType(selectedType);
        parent.onRadarTypeSelected(radarType);
    }
}
