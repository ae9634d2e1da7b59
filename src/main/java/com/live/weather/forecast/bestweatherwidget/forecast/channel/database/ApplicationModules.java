/*
 * Keeps the app's saved data in shared preferences as JSON text: saved addresses, famous and local
 * city lists, a search history, and cached weather per city and per position and time. searchLocal
 * reads the search history, then the famous cities, then the local cities on an io thread, and
 * hands the combined list to a listener on the main thread. The search history lives under three
 * keys that saveAddressSearched rewrites together and searchAddressHaveBeenSearchedInLocal reads
 * together: entry data by "<lat>ll<lon>" key, normalized address name to entry key, and normalized
 * search text to an array of entry keys. Each cache write reads the whole stored JSON, changes one
 * key and writes it all back.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.database;

import android.content.Context;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppUtils;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.JsonUtil;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.FamousCity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.LocalCity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Address;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Geometry;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Location;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.search.SearchAddress;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.search.SearchAddressEntity;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.weather.WeatherEntity;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance methods are reached through getInstants, which creates the object on its first call and
 * returns that same object after that. The address-list helpers are static and need no instance.
 */
public class ApplicationModules {
    /**
     * Each of these two keys holds a whole Gson-encoded list, and every insert replaces the stored
     * list.
     */
    private static final String FAMOUS_CITIES = "FAMOUS_CITIES_DATA";
    private static final String LOCAL_CITIES = "LOCAL_CITIES_DATA";
    /**
     * saveAddressSearched writes these three keys as one unit, and
     * searchAddressHaveBeenSearchedInLocal reads them as one unit. Keys found in the two index
     * maps must name entries under ADDRESS_SEARCHED, or the lookup skips them.
     */
    private static final String ADDRESS_SEARCHED = "ADDRESS_SEARCHED";
    private static final String ADDRESS_NAME_SEARCH = "ADDRESS_NAME_SEARCH";
    private static final String ADDRESS_KEY_SEARCH = "ADDRESS_KEY_SEARCH";

    private static ApplicationModules applicationModules;
    /**
     * One JSON object that maps a city id to that city's WeatherEntity. saveWeatherData stores the
     * entity as a JSON string inside the object, not as a nested object.
     */
    private static final String WEATHER_DATA = "com.live.weather.forecast.bestweatherwidgetWEATHER_DATA";
    /**
     * One JSON object that maps "<lat_long>_<time>" to a nested WeatherEntity object.
     * clearOldDataOfHourlyWeather prunes it.
     */
    private static final String HOURLY_WEATHER_DATA_BY_TIME = "com.live.weather.forecast.bestweatherwidgetHOURLY_WEATHER_DATA_BY_TIME";

    public static ApplicationModules getInstants() {
        if (applicationModules == null) {
            applicationModules = new ApplicationModules();
        }
        return applicationModules;
    }

    /**
     * The current-location entry always gets the id "CURRENT_ADDRESS". Any other entry gets its
     * trimmed formatted address, so a null formatted address gives "null". A null address throws
     * inside the try and the method returns "".
     */
    public static String getAddressId(Address address) {
        String id = "";
        try {
            StringBuilder builder = new StringBuilder();

            if (address.isCurrentAddress) {
                builder.append("CURRENT_ADDRESS");
            } else {
                builder.append(address.getFormatted_address());
            }

            id = builder.toString().trim();

        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return id;
    }

    /**
     * When the KEY_CURRENT_LOCATION flag is set, the current-location entry always comes first,
     * and the list from Preference follows it. Any exception discards everything built so far,
     * including the current entry, and the method returns an empty list.
     */
    public static List<Address> getAddressList(Context context) {
        List<Address> mListAddress = new ArrayList<>();

        try {
            mListAddress = new ArrayList<>();
            Address currentAddress;
            if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context)) {

                currentAddress = getCurrentAddress(context);

                // The placeholder keeps the current-location slot at index 0 even before any
                // position has been stored. It has no geometry and no formatted address.
                if (currentAddress == null || currentAddress.getGeometry() == null) {
                    currentAddress = new Address();
                    currentAddress.isCurrentAddress = true;
                }

                mListAddress.add(currentAddress);
            }

            mListAddress.addAll(Preference.getAddressList(context));
            DebugLog.logd("mListAddress: " + mListAddress.size());
        } catch (Exception e) {
            e.printStackTrace();
            mListAddress = new ArrayList<>();
        }

        return mListAddress;
    }

    /**
     * Matches on the same ids that getAddressId produces, so "CURRENT_ADDRESS" finds the
     * current-location entry and any other name must equal a formatted address exactly. The first
     * match in list order wins. null means no match or a null argument.
     */
    public static Address getAddressByName(Context context, String addressName) {
        if (context == null || addressName == null) {
            return null;
        }

        List<Address> mListAddress = getAddressList(context);
        if (mListAddress != null && !mListAddress.isEmpty()) {
            for (Address address : mListAddress) {
                if (addressName.equals(address.getFormatted_address()) || (address.isCurrentAddress && addressName.equals("CURRENT_ADDRESS"))) {
                    return address;
                }
            }
        }

        return null;
    }

    /**
     * Returns null whenever reading the stored object or setting isCurrentAddress throws. For
     * example, a missing object makes the field assignment fail, and the catch then returns null.
     */
    public static Address getCurrentAddress(Context context) {
        Address currentAddress = null;
        try {
            currentAddress = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", new TypeToken<Address>() {
            }.getType(), context);
            currentAddress.isCurrentAddress = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return currentAddress;
    }

    /**
     * onSuccess is the only callback, and searchLocal also calls it on failure with an empty list.
     */
    public interface SearchLocalListener {
        void onSuccess(String strSearch, List<Address> mAddressListResult);
    }

    /**
     * The whole stored list is replaced. Passing an empty list clears it, and a null list leaves
     * the stored data unchanged.
     */
    public void insertLocalCities(Context context, List<LocalCity> mCities) {
        if (context == null || mCities == null) {
            return;
        }

        Gson gson = new Gson();
        String localCities = gson.toJson(mCities);
        SharedPreference.setString(context, LOCAL_CITIES, localCities);
    }

    public void insertFamousCity(Context context, List<FamousCity> mCities) {
        if (context == null || mCities == null) {
            return;
        }

        Gson gson = new Gson();
        String cities = gson.toJson(mCities);
        DebugLog.logd("cities: " + mCities.size());
        SharedPreference.setString(context, FAMOUS_CITIES, cities);
    }

    /**
     * Gives an empty list for a null context, nothing stored, or text that Gson cannot parse. Only
     * JsonSyntaxException is caught here, unlike getFamousCities, which catches every Exception.
     */
    public List<LocalCity> getLocalCities(Context context) {
        List<LocalCity> mLocalCities = new ArrayList<>();
        try {
            if (context != null) {
                String strLocalCity = SharedPreference.getString(context, LOCAL_CITIES, "");
                if (!strLocalCity.isEmpty()) {
                    Type typeToken = new TypeToken<List<LocalCity>>() {
                    }.getType();
                    mLocalCities = new Gson().fromJson(strLocalCity, typeToken);
                }
            }
        } catch (JsonSyntaxException e1) {
        }
        return mLocalCities;
    }

    public List<FamousCity> getFamousCities(Context context) {
        List<FamousCity> mFamousCities = new ArrayList<>();
        try {
            if (context != null) {
                String strFamousCity = SharedPreference.getString(context, FAMOUS_CITIES, "");
                if (!strFamousCity.isEmpty()) {
                    Type typeToken = new TypeToken<List<FamousCity>>() {
                    }.getType();
                    mFamousCities = new Gson().fromJson(strFamousCity, typeToken);
                }
            }
        } catch (Exception e1) {
            DebugLog.loge(e1);
        }
        return mFamousCities;
    }

    /**
     * Results come in a fixed order: search-history matches, then famous cities, then local
     * cities. The same place can appear more than once if several sources match it. The work runs
     * on Schedulers.io() and the listener runs on the main thread. An error sends an empty list to
     * the listener instead of an error.
     */
    public void searchLocal(Context context, final String strSearch, final SearchLocalListener mListener) {
        Observable.create(new ObservableOnSubscribe<List<Address>>() {
            @Override
            public void subscribe(ObservableEmitter<List<Address>> emitter) {
                try {
                    List<Address> mAddressListResult = new ArrayList<>();
                    searchAddressHaveBeenSearchedInLocal(context, strSearch, mAddressListResult);
                    List<FamousCity> cities = getFamousCities(context);
                    List<LocalCity> mLocalCities = getLocalCities(context);
                    for (int i = 0; i < cities.size(); i++) {
                        // Each city's search_name is matched word by word against the normalized
                        // query through isMatch. The query is normalized again on every pass of
                        // the loop.
                        if (isMatch(cities.get(i).search_name, AppUtils.normalizeSearchText(strSearch))) {
                            Address address = new Address();
                            Location location = new Location(cities.get(i).latitude, cities.get(i).longitude);
                            address.setFormatted_address(cities.get(i).address_name);
                            address.setGeometry(new Geometry(location));
                            mAddressListResult.add(address);
                        }
                    }
                    for (int i = 0; i < mLocalCities.size(); i++) {
                        if (isMatch(mLocalCities.get(i).search_name, AppUtils.normalizeSearchText(strSearch))) {
                            Address address = new Address();
                            Location location = new Location(mLocalCities.get(i).latitude, mLocalCities.get(i).longitude);
                            address.setFormatted_address(mLocalCities.get(i).address_name);
                            address.setGeometry(new Geometry(location));
                            mAddressListResult.add(address);
                        }
                    }
                    // The list reaches the listener once, holding every match from the three
                    // sources.
                    emitter.onNext(mAddressListResult);
                } catch (Exception e1) {
                    DebugLog.loge(e1);
                    emitter.onError(e1);
                }
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<Address>>() {
            @Override
            public void accept(List<Address> addresses) {
                if (mListener != null) {
                    mListener.onSuccess(strSearch, addresses);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                if (mListener != null) {
                    mListener.onSuccess(strSearch, new ArrayList<Address>());
                }
            }
        });


    }

    /**
     * Appends matches to mAddressList. It checks two indexes, normalized address name to entry key
     * and normalized search text to the keys of every entry that search returned. The HashSet
     * makes an entry found through both indexes appear only once. A key with no entry in rootData
     * is skipped, and any other error ends the scan.
     */
    public void searchAddressHaveBeenSearchedInLocal(Context context, String strSearch, List<Address> mAddressList) {
        try {
            JSONObject rootData = getAddressSearched(context);
            HashSet<String> hashSet = new HashSet<>();

            // The "{}" default lets a first search, before anything has been saved, parse to empty
            // maps instead of failing.
            String mapAddressName = SharedPreference.getString(context, ADDRESS_NAME_SEARCH, "{}");
            String mapKeySearch = SharedPreference.getString(context, ADDRESS_KEY_SEARCH, "{}");

            JSONObject jsonObjectAddress = new JSONObject(mapAddressName);
            JSONObject mapKeyWithName = new JSONObject(mapKeySearch);

            Iterator<String> nameKey = jsonObjectAddress.keys();
            while (nameKey.hasNext()) {
                String name = nameKey.next();
                // In this index the value for a matching name is one entry key.
                if (isMatch(name, AppUtils.normalizeSearchText(strSearch))) {
                    hashSet.add(jsonObjectAddress.getString(name));
                }
            }

            nameKey = mapKeyWithName.keys();
            while (nameKey.hasNext()) {
                String key = nameKey.next();
                if (isMatch(key, AppUtils.normalizeSearchText(strSearch))) {
                    // In this index the value is an array of entry keys: every result saved for
                    // that earlier search text.
                    JSONArray entryKeys = mapKeyWithName.getJSONArray(key);
                    for (int i = 0; i < entryKeys.length(); i++) {
                        hashSet.add(entryKeys.getString(i));
                    }
                }
            }

            DebugLog.loge("hashSet: " + hashSet);

            // HashSet iteration order is not the order of insertion, so history matches can come
            // out in any order relative to one another.
            for (String key : hashSet) {
                try {
                    SearchAddressEntity rootAddressSearch;
                    Type typeToken = new TypeToken<SearchAddressEntity>() {
                    }.getType();
                    rootAddressSearch = new Gson().fromJson(String.valueOf(rootData.getJSONObject(key)), typeToken);

                    Address address = new Address();
                    Location location = new Location(rootAddressSearch.latitude, rootAddressSearch.longitude);
                    address.setFormatted_address(rootAddressSearch.address_name);
                    address.setGeometry(new Geometry(location));
                    mAddressList.add(address);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts a space before both strings so the query must match at the start of a word. For
     * example, " new york" contains " york" but not " ork". The query is lowercased and trimmed,
     * but inputData is only lowercased. An empty or all-blank query becomes " ", which every input
     * contains, so everything matches.
     */
    private boolean isMatch(String inputData, String strSearch) {
        return (" " + inputData.toLowerCase()).contains(" " + strSearch.toLowerCase().trim());
    }

    /**
     * Returns null for a null context or a null searchAddress, so callers must check before
     * subscribing. Nothing is read or written until the returned Observable is subscribed. It
     * emits true even when results is null, and in that case nothing is stored.
     */
    public Observable saveAddressSearched(final Context context, final SearchAddress searchAddress) {
        if (context == null || searchAddress == null) {
            return null;
        }

        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) {
                try {
                    if (searchAddress.results != null) {

                        String mDataKeySearch = SharedPreference.getString(context, ADDRESS_SEARCHED, "{}");
                        String mapAddressName = SharedPreference.getString(context, ADDRESS_NAME_SEARCH, "{}");
                        String mapKeySearch = SharedPreference.getString(context, ADDRESS_KEY_SEARCH, "{}");

                        JSONObject rootData = new JSONObject(mDataKeySearch);
                        JSONObject namewithkey = new JSONObject(mapAddressName);
                        JSONObject mapKeyWithName = new JSONObject(mapKeySearch);
                        JSONArray entryKeys = new JSONArray();

                        // An entry already saved under the same coordinate key is overwritten. The
                        // name index keeps only the last key for each normalized name.
                        for (int i = 0; i < searchAddress.results.size(); i++) {

                            String rootDataString = new Gson().toJson(searchAddress.results.get(i));
                            // Each result is stored under "<latitude>ll<longitude>"
                            StringBuilder keyBuilder = new StringBuilder();
                            // For example, latitude 21.0 and longitude 105.8 give the key
                            // "21.0ll105.8".
                            keyBuilder.append(searchAddress.results.get(i).latitude).append("ll").append(searchAddress.results.get(i).longitude);

                            rootData.put(keyBuilder.toString().trim(), new JSONObject(rootDataString));
                            namewithkey.put(AppUtils.normalizeSearchText(searchAddress.results.get(i).address_name), keyBuilder.toString().trim());
                            entryKeys.put(keyBuilder.toString().trim());
                        }
                        // The array replaces any earlier array for the same normalized search
                        // text; it is not merged. An empty results list stores an empty array.
                        mapKeyWithName.put(AppUtils.normalizeSearchText(searchAddress.key), entryKeys);

                        DebugLog.logd("rootData: " + rootData);
                        DebugLog.logd("mapAddressName: " + namewithkey);
                        DebugLog.logd("mapKeySearch: " + mapKeyWithName);

                        // The three writes are separate, so a failure between them leaves the
                        // indexes out of step with rootData. The reader tolerates that by skipping
                        // keys that have no entry.
                        SharedPreference.setString(context, ADDRESS_SEARCHED, rootData.toString());
                        SharedPreference.setString(context, ADDRESS_NAME_SEARCH, namewithkey.toString());
                        SharedPreference.setString(context, ADDRESS_KEY_SEARCH, mapKeyWithName.toString());
                    }
                    emitter.onNext(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    emitter.onError(e);
                }

                emitter.onComplete();
            }
        });
    }

    /**
     * Gives an empty object for a null context or stored text that is not valid JSON.
     */
    public JSONObject getAddressSearched(Context context) {
        if (context != null) {
            try {
                String mDataKeySearch = SharedPreference.getString(context, ADDRESS_SEARCHED, "{}");
                return new JSONObject(mDataKeySearch);
            } catch (Exception e) {

            }
        }

        return new JSONObject();
    }

    /**
     * The entity is stored as a JSON string value, so the stored text is encoded twice. A null
     * cityId makes put throw, and the catch swallows it. OutOfMemoryError is caught as well,
     * because the whole cache is rebuilt as one string.
     */
    public void saveWeatherData(Context context, String cityId, WeatherEntity rootWeather) {
        if (context == null || rootWeather == null) {
            return;
        }

        // save data
        try {
            String mWeatherData = SharedPreference.getString(context, WEATHER_DATA, "{}");

            JSONObject rootData = new JSONObject(mWeatherData);
            DebugLog.loge("saveWeatherData: " + cityId);

            String weatherData = new Gson().toJson(rootWeather);
            rootData.put(cityId, weatherData);

            SharedPreference.setString(context, WEATHER_DATA, rootData.toString());
        } catch (Exception e) {
            DebugLog.loge(e);
        } catch (OutOfMemoryError error) {
            DebugLog.loge(error);
        }
    }

    /**
     * String.valueOf turns the stored string value back into the Gson JSON text before parsing.
     * The method returns null for a null context, a missing city id, or any exception or
     * OutOfMemoryError.
     */
    public WeatherEntity getWeatherData(Context context, String cityId) {

        if (context != null) {
            try {

                String mWeatherData = SharedPreference.getString(context, WEATHER_DATA, "{}");

                JSONObject rootData = new JSONObject(mWeatherData);
                if (rootData.has(cityId)) {
                    DebugLog.loge("Exist data for: " + cityId);
                    return JsonUtil.fromJson(String.valueOf(rootData.get(cityId)), WeatherEntity.class);
                }

            } catch (Exception e) {
                DebugLog.loge(e);
            } catch (OutOfMemoryError error) {
                DebugLog.loge(error);
            }
        }

        return null;
    }

    /**
     * lat_long can be any object, and its toString text goes into the key. The key joins that text
     * and time with an underscore, so a lookup must pass objects whose text is the same. Unlike
     * saveWeatherData, the entity is nested as a JSON object.
     */
    public void saveHourlyWeatherData(Context context, Object lat_long, String time, WeatherEntity rootWeather) {
        if (context == null || rootWeather == null) {
            return;
        }

        // save data
        try {

            String mWeatherData = SharedPreference.getString(context, HOURLY_WEATHER_DATA_BY_TIME, "{}");

            JSONObject rootData = new JSONObject(mWeatherData);

            String KEY_WEATHER = lat_long + "_" + time;
            DebugLog.logd("saveWeatherData: " + KEY_WEATHER);

            String weatherData = new Gson().toJson(rootWeather);
            rootData.put(KEY_WEATHER, new JSONObject(weatherData));

            SharedPreference.setString(context, HOURLY_WEATHER_DATA_BY_TIME, rootData.toString());
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Rebuilds the key exactly as saveHourlyWeatherData does. Any exception, including a parse
     * failure, returns null with no log.
     */
    public WeatherEntity getHourlyWeatherData(Context context, Object lat_long, String time) {
        if (context != null) {
            try {
                String mWeatherData = SharedPreference.getString(context, HOURLY_WEATHER_DATA_BY_TIME, "{}");

                JSONObject rootData = new JSONObject(mWeatherData);

                String KEY_WEATHER = lat_long + "_" + time;

                if (rootData.has(KEY_WEATHER)) {
                    DebugLog.logd("Exist data for: " + KEY_WEATHER);

                    Type typeToken = new TypeToken<WeatherEntity>() {
                    }.getType();
                    return new Gson().fromJson(String.valueOf(rootData.get(KEY_WEATHER)), typeToken);
                }

            } catch (Exception e) {
            }
        }

        return null;
    }

    /**
     * Runs and forgets on an io thread. The result is only logged, and nothing waits for it to
     * finish.
     */
    public void clearOldDataOfHourlyWeather(final Context context) {
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) {
                try {

                    String mWeatherData = SharedPreference.getString(context, HOURLY_WEATHER_DATA_BY_TIME, "{}");

                    JSONObject rootData = new JSONObject(mWeatherData);
                    JSONObject newHourlyData = new JSONObject();
                    Iterator<String> nameKey = rootData.keys();

                    // Keys start with a timestamp in seconds; entries older than now are dropped
                    long timeCurrent = AppUtils.getCurrentTime();
                    while (nameKey.hasNext()) {
                        try {
                            String keyData = nameKey.next();
                            // The text before the first underscore is read as seconds and
                            // converted to milliseconds, so key "100_x" gives 100000. An entry
                            // whose value equals the current time is kept. A key that does not
                            // start with a number, or whose value is not a JSON object, throws
                            // inside the inner try and is left out, which drops it.
                            long timeLeft = Long.parseLong(keyData.split("\\_")[0]) * 1000;
                            if (timeLeft >= timeCurrent) {
                                newHourlyData.put(keyData, rootData.getJSONObject(keyData));
                            } else {
                                DebugLog.loge("Remove old data: " + keyData);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The pruned object is always written back, even when nothing was removed.
                    SharedPreference.setString(context, HOURLY_WEATHER_DATA_BY_TIME, newHourlyData.toString());
                    emitter.onNext(true);
                } catch (Exception e) {
                    DebugLog.loge(e);
                    emitter.onError(e);
                }
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean v) {
                DebugLog.loge("success: " + String.valueOf(v));
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                DebugLog.loge(throwable.getMessage());
            }
        });
    }
}
