/*
 * Searches places as the user types. Text goes through a 400 ms debounced PublishSubject to a
 * local lookup, via ApplicationModules, of results saved from earlier server searches. When that
 * lookup finds nothing, or the user presses the search key or taps the recent label, a geocode
 * request goes out through Volley and a 10 second timeout is posted. The reply comes back in
 * onRequestSuccess, is parsed with Gson and saved as a SearchAddress keyed by the normalized
 * query; the local lookup then runs again to fill the list. currentQuery, lastQuery and
 * awaitingServer are shared by these paths: they drop answers for old text, skip repeat lookups
 * and let either the reply or the timeout close a request. Tapping a result saves it with
 * Preference and sets RESULT_OK, unless an address with the same formatted text is already stored.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.live.weather.forecast.bestweatherwidget.R;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.base.BaseActivity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.FeatureFlags;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.chart.SearchLocationAdapter;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.network.RequestType;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.network.UrlBuilder;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.network.VolleyRequestHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AdHelper;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppUtils;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.WeatherAdHolder;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.listener.ItemClickListener;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.ApplicationModules;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.Preference;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Address;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.ResultSearch;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.search.SearchAddress;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.search.SearchAddressEntity;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SearchLocationActivity extends BaseActivity implements ItemClickListener {

    private ImageView closeButton;
    private EditText searchInput;
    private TextView recentSearchLabel;
    private ListView resultList;
    private SearchLocationAdapter resultAdapter;
    /**
     * The list shown on screen; it is cleared and refilled in place, and refreshResultList builds
     * a new adapter over it each time.
     */
    private ArrayList<Address> searchResults = new ArrayList<>();

    private PublishSubject<String> searchSubject;

    /**
     * Trimmed input text as of the last edit; the search callbacks compare against it to drop
     * answers for text the user has since changed.
     */
    private String currentQuery = "";
    /**
     * Query last sent to the server. searchLocal skips a query equal to it, so after "paris" goes
     * to the server a repeat local lookup for "paris" cannot trigger a second request. Reset to ""
     * once the reply is shown or the timeout fires.
     */
    private String lastQuery = "";

    private LinearLayout bannerLayout;
    private View rootContainer;
    /**
     * Updated by the global layout listener; the close button reads it to choose between hiding
     * the keyboard and leaving.
     */
    private boolean keyboardVisible = false;
    private Handler timeoutHandler;
    private View progressBar;
    /**
     * True from sending a server request until the saved reply is handled or the timeout fires;
     * whichever comes first clears it, so the other does nothing.
     */
    private boolean awaitingServer = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Null is passed up instead of savedInstanceState, so no saved state is handed to the
        // superclass chain.
        super.onCreate(null);
        setContentView(R.layout.activity_search_location);
        initViews();
    }

    private void initViews() {
        rootContainer = findViewById(R.id.container_search);
        progressBar = findViewById(R.id.progressBar);
        closeButton = findViewById(R.id.iv_close);
        recentSearchLabel = findViewById(R.id.tv_recent_address_searched);
        searchInput = findViewById(R.id.et_search_location);
        resultList = findViewById(R.id.lv_search_location);
        bannerLayout = findViewById(R.id.ll_banner_bottom);
        recentSearchLabel.setVisibility(View.GONE);
        setupSearchSubject();
        setupKeyboardListener();
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close button in three steps: non-empty text is cleared first; then an open
                // keyboard is hidden; only then does it go back.
                if (searchInput.getText().toString().isEmpty()) {
                    if (keyboardVisible) {
                        UtilsLib.hideKeyboard(getActivityContext(), searchInput);
                    } else {
                        onBackPressed();
                    }
                } else {
                    // Clearing the text fires onTextChanged, which empties the results and hides
                    // the recent label.
                    searchInput.setText("");
                }
            }
        });
        recentSearchLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recentSearchLabel.setVisibility(View.GONE);
                UtilsLib.hideKeyboard(getActivityContext(), searchInput);
                searchOnServer(searchInput.getText().toString().trim());
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                currentQuery = searchInput.getText().toString().trim();
                // The untrimmed text is tested here, so input of only spaces is not empty. It
                // emits currentQuery "" to the subject, and handleQuery drops that.
                if (searchInput.getText().toString().isEmpty()) {
                    recentSearchLabel.setVisibility(View.GONE);
                    searchResults.clear();
                    refreshResultList();
                } else {
                    // Every keystroke emits; the debounce passes on only the last value after a
                    // 400 ms pause.
                    searchSubject.onNext(currentQuery);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the search action is consumed; any other IME action returns false and keeps
                // its default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    recentSearchLabel.setVisibility(View.GONE);
                    UtilsLib.hideKeyboard(getActivityContext(), searchInput);
                    searchOnServer(searchInput.getText().toString().trim());
                    handled = true;
                }
                return handled;
            }
        });

        showBanner();
    }

    public void showBanner(){
        if (FeatureFlags.SHOW_ADS) {
            DebugLog.loge("");
            AdHelper.attachAdView(bannerLayout, WeatherAdHolder.bottomBanner);
        }
    }

    // Falls back to the local search when the server does not answer in time.
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // If the reply was already handled, awaitingServer is false and a late timeout does
            // nothing.
            if (awaitingServer) {
                awaitingServer = false;
                DebugLog.loge("Time out search address");
                progressBar.setVisibility(View.GONE);
                searchLocal(searchInput.getText().toString().trim());
                // Cleared so the next search for this text is not skipped by the lastQuery check.
                lastQuery = "";
            }
        }
    };

    private void setupSearchSubject() {
        searchSubject = PublishSubject.create();

        // Typing "l", "lo", "lon" within 400 ms delivers only "lon" to handleQuery, on the main
        // thread.
        searchSubject.debounce(400, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer() {
            @Override
            public void accept(Object o) {
                handleQuery((String) o);
            }

            public void handleQuery(String query) {
                // Drops the empty string emitted for input that is only spaces.
                if (query == null || query.isEmpty())
                    return;
                searchLocal(query);
            }
        });
    }

    private void setupKeyboardListener() {
        rootContainer.getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {

                            @Override
                            public void onGlobalLayout() {
                                // Height of the root view minus the container; a keyboard shrinks
                                // the container and makes this grow.
                                int heightDiff = rootContainer.getRootView()
                                        .getHeight() - rootContainer.getHeight();
                                if (heightDiff > 200) { // if more than 200 pixels, its probably a keyboard...
                                    keyboardVisible = true;
                                    bannerLayout.setVisibility(View.GONE);
                                } else {
                                    keyboardVisible = false;
                                    // The banner comes back only if the keyboard is still hidden
                                    // 250 ms later, so a quick close-and-reopen does not flash it.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!keyboardVisible) {
                                                bannerLayout.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }, 250);
                                }
                            }
                        });
    }

    public void refreshResultList() {
        // A new adapter is built each time over the same searchResults list, then the list view is
        // made visible.
        resultAdapter = new SearchLocationAdapter(this, searchResults, this);
        resultList.setAdapter(resultAdapter);
        resultAdapter.notifyDataSetChanged();
        resultList.setVisibility(View.VISIBLE);
    }

    private void searchLocal(final String q) {
        // Skips the query already sent to the server, so an empty local answer for it cannot send
        // it again.
        if (lastQuery.equals(q)) {
            return;
        }
        DebugLog.loge("searchLocal");
        ApplicationModules.getInstants().searchLocal(this, q, (queryText, matches) -> {
            // An answer whose query text no longer equals currentQuery is ignored. Example: the
            // lookup for "lo" returns after the user typed "lon".
            boolean isValid = currentQuery.equals(queryText);
            try {
                if (isValid) {
                    searchResults.clear();
                    // Shows at most 50 local matches: with 120 matches only the first 50 are
                    // added.
                    if (matches.size() >= 50) {
                        searchResults.addAll(new ArrayList<>(matches.subList(0, 50)));
                    } else {
                        searchResults.addAll(matches);
                    }

                    refreshResultList();

                    // No local match sends the same query to the server. Local matches show the
                    // recent label, which the user can tap to force a server search anyway.
                    if (searchResults.isEmpty()) {
                        recentSearchLabel.setVisibility(View.GONE);
                        searchOnServer(q);
                    } else {
                        recentSearchLabel.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        });
    }

    private void searchOnServer(String query) {
        // Offline: only a toast is shown; lastQuery, awaitingServer and the progress bar stay as
        // they were.
        if (UtilsLib.isNetworkConnect(this)) {
            lastQuery = query;
            progressBar.setVisibility(View.VISIBLE);
            awaitingServer = true;
            DebugLog.loge("searchOnServer");
            // The query is passed with the request; onRequestSuccess saves the reply under the
            // searchText it receives.
            new VolleyRequestHelper().requestWithTag(UrlBuilder.buildGeocodeByAddressUrl(query), "SEARCH_ADDRESS", true, this, RequestType.LOCATION_REQUEST, query);
            resetTimeout();
        } else {
            Toast.makeText(getActivityContext(), getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any pending timeout is removed before the new one is posted, so only one 10000 ms timeout is
     * pending at a time.
     */
    public void resetTimeout() {
        if (timeoutHandler == null) {
            timeoutHandler = new Handler();
        }
        timeoutHandler.removeCallbacks(timeoutRunnable);
        timeoutHandler.postDelayed(timeoutRunnable, 10000);
    }

    /**
     * Stores a server reply as a SearchAddress whose entries later feed searchLocal. A null or
     * empty query, or a reply without a result list, stores nothing.
     */
    private void saveSearchResults(final String query, ResultSearch results) {
        if (query == null || query.isEmpty())
            return;
        if (results == null || results.getResults() == null) {
            return;
        }
        SearchAddress address = new SearchAddress();
        // The key is the normalized query, so later local lookups can match it.
        address.key = AppUtils.normalizeSearchText(query);
        List<SearchAddressEntity> resultItems = new ArrayList<>();
        for (int i = 0; i < results.getResults().size(); i ++) {
            // Each result is converted in its own try, so one without geometry is skipped and the
            // rest are kept.
            try {
                Address currentResult = results.getResults().get(i);
                final SearchAddressEntity searchAddressEntity = new SearchAddressEntity();
                searchAddressEntity.address_name = currentResult.getFormatted_address();
                searchAddressEntity.country_name = "";
                searchAddressEntity.latitude = currentResult.getGeometry().getLocation().getLat();
                searchAddressEntity.longitude = currentResult.getGeometry().getLocation().getLng();
                resultItems.add(searchAddressEntity);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        address.results = resultItems;
        ApplicationModules.getInstants()
                .saveAddressSearched(this, address)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        // The reply is always saved, but it is shown only if the input is still
                        // the same query and the timeout has not fired. A reply for old text, or a
                        // reply after the timeout, just fills the local store.
                        if (query.equals(currentQuery) && awaitingServer) {
                            awaitingServer = false;
                            ApplicationModules.getInstants().searchLocal(SearchLocationActivity.this, query, (resultQuery, matches) -> {
                                progressBar.setVisibility(View.GONE);
                                recentSearchLabel.setVisibility(View.GONE);
                                lastQuery = ""; // force search if change to something else
                                // Compared against the live input text, so a change made during
                                // the local lookup drops this answer.
                                if (searchInput.getText().toString().trim().equals(resultQuery)) {
                                    try {
                                        searchResults.clear();
                                        searchResults.addAll(matches);
                                        refreshResultList();
                                    } catch (Exception ex) {
                                        DebugLog.loge(ex);
                                    }
                                    // The no-result toast appears only on this server path, not
                                    // for an empty local lookup.
                                    if (searchResults.isEmpty()) {
                                        UtilsLib.showToast(getActivityContext(), getString(R.string.lbl_no_result_found));
                                    }
                                }
                            });
                        }
                    }
                });
    }

    @Override
    public synchronized void onNavigateBack() {
        closeScreen();
    }

    private void closeScreen() {
        finish();
    }

    @Override
    public void onRequestSuccess(RequestType requestType, String result, String searchText) {
        super.onRequestSuccess(requestType, result, searchText);
        DebugLog.logd("searchText: " + searchText);
        // Only location replies are handled. If parsing returns null, nothing is saved and
        // awaitingServer stays true until the timeout fires.
        if (requestType.equals(RequestType.LOCATION_REQUEST)) {
            ResultSearch resultSearch = parseSearchResult(result);
            if (resultSearch != null) {
                saveSearchResults(searchText, resultSearch);
            }
        }
    }

    /**
     * Parses in two steps, first to a JsonObject and then to ResultSearch. Malformed text or any
     * other exception returns null.
     */
    private ResultSearch parseSearchResult(String result) {
        ResultSearch resultSearch = null;
        try {
            Gson gson = new Gson();
            JsonObject res = gson.fromJson(result, JsonObject.class);
            Type type = new TypeToken<ResultSearch>(){}.getType();
            resultSearch = gson.fromJson(res, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultSearch;
    }

    @Override
    public void onItemClick(View view, int position, boolean isChanged) {
        switch (view.getId()) {
            case R.id.ll_item_search:
                boolean alreadySaved = false;
                // Duplicate check ignores case. Example: "Paris, France" stored and "paris,
                // france" tapped is treated as already saved, so nothing is saved or returned.
                if (Preference.getAddressList(this) != null) {
                    for (int i = 0; i < Preference.getAddressList(this).size(); i++) {
                        Address item = Preference.getAddressList(this).get(i);
                        boolean checkAddress = false;
                        if (item.getFormatted_address() != null) {
                            checkAddress = true;
                        }
                        if (searchResults.get(position).getFormatted_address().equalsIgnoreCase(item.getFormatted_address()) & checkAddress) {
                            alreadySaved = true;
                            break;
                        }
                    }
                }
                if (!alreadySaved) {
                    Preference.saveAddress(this, searchResults.get(position));
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    intent.putExtra("KEY_ADD_ADDRESS_SEARCH", searchResults.get(position));
                }
                // Closes in both cases; when the address was already saved no result is set.
                finish();
                break;
        }
    }
}
