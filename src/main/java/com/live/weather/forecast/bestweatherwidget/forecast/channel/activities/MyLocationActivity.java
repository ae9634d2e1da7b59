/*
 * Shows the saved address list from Preference in a RecyclerView, lets the user switch use of the
 * device location on or off, add an address through SearchLocationActivity (request code 115), and
 * enter a selection mode for deleting addresses. Every change to the list or the toggle sets
 * addressListChanged, refreshes the widgets and starts the notification service when the
 * ongoing-notification preference is on. Leaving through the toolbar or back navigation returns
 * RESULT_OK with a change flag, but is refused with a toast while no address is saved and current
 * location is off. Tapping a row returns that row's formatted address instead. Whenever the stored
 * list may have changed, the adapter is rebuilt from a fresh Preference read.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.live.weather.forecast.bestweatherwidget.R;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.base.BaseActivity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.FeatureFlags;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.chart.LocationListAdapter;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.Preference;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.PreferenceHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Address;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.service.NotificationService;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AdHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppUtils;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.WeatherAdHolder;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.listener.ItemClickListener;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

/**
 * use for managed location screen
 */
public class MyLocationActivity extends BaseActivity implements LocationListAdapter.OnLocationChangedListener, ItemClickListener {

    private LinearLayout addLocationLayout;
    private ToggleButton currentLocationToggle;
    private ImageView editLocationButton, deleteLocationButton;
    private RecyclerView locationList;
    private LocationListAdapter adapter;
    /**
     * True from the first edit-button press until the delete button is pressed with nothing
     * selected; it is passed to every new adapter so a rebuilt list keeps selection mode.
     */
    private boolean deleteMode = false;
    private Address selectedAddress;
    /**
     * Backing list for the adapter; it is replaced rather than edited when reloaded, so each
     * reload is followed by building a new adapter over the new list.
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    private LinearLayout bannerLayout;
    /**
     * Mirrors the KEY_CURRENT_LOCATION preference; the toggle listener keeps the two in step.
     */
    private boolean currentLocationEnabled = false;
    Toolbar toolbar;
    /**
     * Set by the toggle, by a successful add and by onLocationsChanged; only decides whether
     * KEY_ADDRESS_LIST_BE_CHANGED goes into the result intent.
     */
    private boolean addressListChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_location);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume, so the banner is attached again whenever the screen comes back.
        showBanner();
    }

    private void showBanner() {
        if (FeatureFlags.SHOW_ADS) {
            AdHelper.attachAdView(bannerLayout, WeatherAdHolder.bottomBanner);
        }
    }

    /**
     * init layout view
     */
    private void initViews() {
        // A null list and an empty list both end as a fresh empty list, so later code can call
        // size() without a null check.
        if (Preference.getAddressList(this) != null && Preference.getAddressList(this).size() != 0) {
            addresses = Preference.getAddressList(this);
        }else {
            addresses = new ArrayList<>();
        }
        if(addresses.size() > 0 ){
            selectedAddress = addresses.get(0);
        }
        toolbar = findViewById(R.id.toolbar_edit);
        bannerLayout = findViewById(R.id.ll_banner_edit);
        addLocationLayout = findViewById(R.id.ll_add_location);
        currentLocationToggle = findViewById(R.id.tg_current_location);
        editLocationButton = findViewById(R.id.iv_edit_location);
        deleteLocationButton = findViewById(R.id.iv_delete_location);
        locationList = findViewById(R.id.rv_my_location);
        // This activity is both the location-change listener and the item-click listener for the
        // adapter.
        adapter = new LocationListAdapter(this, addresses, deleteMode, this, this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivityContext(), LinearLayoutManager.VERTICAL, false);
        locationList.setLayoutManager(layoutManager);
        locationList.setItemAnimator(new DefaultItemAnimator());
        locationList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // The screen starts outside selection mode, so only the edit button can be visible; it is
        // hidden at the end when nothing is saved.
        deleteLocationButton.setVisibility(View.GONE);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        currentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getActivityContext());
        // The checked state is set before the listener is attached, so restoring the saved value
        // does not save it again, refresh widgets or count as a change.
        currentLocationToggle.setChecked(currentLocationEnabled);
        currentLocationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Any flip of the toggle counts as a change, even flipping it back to its first
                // value.
                addressListChanged = true;
                if (isChecked) {
                    PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, getActivityContext());
                    currentLocationEnabled = true;
                } else {
                    PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, getActivityContext());
                    currentLocationEnabled = false;
                }
                // Widgets are refreshed before the notification service starts, for both on and
                // off.
                AppUtils.refreshWidgets(getActivityContext());
                startNotificationService();
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });

        editLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterDeleteMode();
            }
        });

        deleteLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null) {
                    // With nothing selected, the delete button acts as "cancel": it leaves
                    // selection mode and swaps the buttons back. Otherwise the adapter shows its
                    // delete dialog.
                    if (adapter.isSelectionEmpty()) {
                        deleteMode = false;
                        deleteLocationButton.setVisibility(View.GONE);
                        editLocationButton.setVisibility(View.VISIBLE);
                        adapter.setSelectMode(false);
                    } else {
                        adapter.showDeleteDialog(0);
                    }
                }
            }
        });

        addLocationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyLocationActivity.this, SearchLocationActivity.class);
                // 115 is the request code that onActivityResult matches.
                startActivityForResult(intent, 115);
            }
        });
        // Nothing to edit when no address is saved, so the edit button is hidden.
        if (Preference.getAddressList(this) == null || Preference.getAddressList(this).size() == 0) {
            editLocationButton.setVisibility(View.GONE);
        }
    }

    @Override
    public synchronized void onNavigateBack() {
        finishWithResult();
    }

    private void finishWithResult() {
        // Reads the preference again instead of the field, and the stored list again instead of
        // addresses. Example: zero saved addresses with the toggle off shows the toast and stays;
        // one address, or the toggle on, finishes with RESULT_OK.
        boolean currentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getActivityContext());
        if ((Preference.getAddressList(getActivityContext()) == null || Preference.getAddressList(getActivityContext()).size() == 0) && !currentLocationEnabled) {
            Toast.makeText(getActivityContext(), getString(R.string.txt_detele_back), Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            if (addressListChanged){
                intent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED","KEY_ADDRESS_LIST_BE_CHANGED");
            }
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled search leaves the list, the adapter and the change flag untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 115:
                    addressListChanged = true;
                    if (Preference.getAddressList(this) != null && Preference.getAddressList(this).size() != 0) {
                        addresses = Preference.getAddressList(this);
                    } else {
                        addresses = new ArrayList<>();
                    }
                    // The current selection is carried over to the rebuilt adapter, so rows
                    // checked in selection mode stay checked after an add.
                    List<String> selectedAddresses = new ArrayList<>();
                    if (adapter != null) {
                        selectedAddresses = adapter.getSelectedAddresses();
                    }
                    adapter = new LocationListAdapter(this, addresses, deleteMode, this, this);
                    adapter.setSelectedAddresses(selectedAddresses);
                    locationList.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    // Empty list hides both buttons. Otherwise only the button for the current
                    // mode is shown: delete in selection mode, edit outside it.
                    if (Preference.getAddressList(this) == null || Preference.getAddressList(this).size() == 0) {
                        editLocationButton.setVisibility(View.GONE);
                        deleteLocationButton.setVisibility(View.GONE);
                    } else {
                        if (deleteMode) {
                            deleteLocationButton.setVisibility(View.VISIBLE);
                        } else {
                            editLocationButton.setVisibility(View.VISIBLE);
                        }
                    }
                    AppUtils.refreshWidgets(getActivityContext());
                    startNotificationService();
                    break;
                default:
                    break;
            }
        }
    }

    private void startNotificationService() {
        // The service is started only when the ongoing-notification preference is true; otherwise
        // nothing happens.
        if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)) {
            startService(new Intent(this, NotificationService.class));
        }
    }

    private void enterDeleteMode() {
        // Guard: a second tap while already in selection mode does nothing.
        if (!deleteMode) {
            deleteMode = true;
            editLocationButton.setVisibility(View.GONE);
            deleteLocationButton.setVisibility(View.VISIBLE);
            UtilsLib.showToast(this, getString(R.string.lbl_select_addresses_to_delete));
            if (adapter == null) {
                adapter = new LocationListAdapter(this, addresses, deleteMode, this, this);
                locationList.setAdapter(adapter);
            } else {
                adapter.setSelectMode(deleteMode);
            }
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onItemClick(View view, int position, boolean isChanged) {
        Intent intent;
        switch (view.getId()) {
            // A row tap returns the row's formatted address plus the change flag to the caller and
            // closes. Unlike finishWithResult, this path does not check whether current location
            // is on.
            case R.id.ll_my_location:
                intent = new Intent();
                if (addressListChanged){
                    intent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED","KEY_ADDRESS_LIST_BE_CHANGED");
                }
                intent.putExtra("KEY_FORMATTED_ADDRESS", addresses.get(position).getFormatted_address());
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    @Override
    public void onLocationsChanged() {
        // The list is reloaded and the adapter rebuilt only in selection mode. Outside it, only
        // the flag, the buttons, the widgets and the service are updated.
        if (deleteMode) {
            if (Preference.getAddressList(this) != null && Preference.getAddressList(this).size() != 0) {
                addresses = Preference.getAddressList(this);
            } else {
                addresses = new ArrayList<>();
            }
            adapter = new LocationListAdapter(this, addresses, deleteMode, this, this);
            locationList.setAdapter(adapter);
        }
        addressListChanged = true;
        // An emptied list hides both buttons. Outside selection mode, a non-empty list leaves the
        // buttons as they are.
        if (addresses.size() == 0) {
            editLocationButton.setVisibility(View.GONE);
            deleteLocationButton.setVisibility(View.GONE);
        } else {
            if (deleteMode) {
                deleteLocationButton.setVisibility(View.VISIBLE);
            }
        }
        AppUtils.refreshWidgets(getActivityContext());
        startNotificationService();
    }
}
