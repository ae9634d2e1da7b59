/*
 * Sends GET requests through the app-wide Volley queue held by BaseApplication. Each request
 * decodes its body as UTF-8 and has response caching turned off. Results go either to a
 * WeatherListener, as a success body or a numeric error code, or to a ResultCallback, as a boolean
 * plus a payload. Any exception while cancelling or queueing is swallowed, and in that case no
 * callback ever fires.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.BaseApplication;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.utils.AppUtils;
import com.utility.DebugLog;

/**
 * Four variants that build the same kind of request for a url and differ only in how the outcome
 * is delivered. Each is queued under tag. When isCancel is set, the queue's cancelAll(tag) is called with
 * that same tag before the new request is added.
 */
public class VolleyRequestHelper {

    /**
     * On success the listener gets the body after AppUtils.processResponse, with an empty extra.
     * Errors become codes: timeout 408, no connection 201, auth failure 401, server 100, other
     * network 102, parse 103. Any other VolleyError type leads to no listener call.
     */
    public void requestWithListener(final String url, final String tag, boolean isCancel, final WeatherListener listener, final RequestType requestType) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        result = AppUtils.processResponse(result);
                        DebugLog.logd("response: " + result);
                        if (listener != null)
                            listener.onSuccess(requestType, result, "");
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VolleyError", error.toString());
                if (listener != null) {
                    // In Volley, NoConnectionError extends NetworkError, so it is tested first;
                    // otherwise a no-connection failure would be reported as 102.
                    if (error instanceof TimeoutError)
                        listener.onError(requestType, 408, "Network Error");
                    else if (error instanceof NoConnectionError)
                        listener.onError(requestType, 201, "Network Error");
                    else if (error instanceof AuthFailureError)
                        listener.onError(requestType, 401, "Network Error");
                    else if (error instanceof ServerError)
                        listener.onError(requestType, 100, "Network Error");
                    else if (error instanceof NetworkError)
                        listener.onError(requestType, 102, "Network Error");
                    else if (error instanceof ParseError)
                        listener.onError(requestType, 103, "Network Error");
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed = null;
                try {
                    // The body is decoded as UTF-8 whatever charset the response headers declare,
                    // unlike StringRequest's default parsing.
                    parsed = new String(response.data, "UTF-8");

                    return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };
        // The 5000 ms timeout, zero retries and zero backoff multiplier give one attempt. If the
        // server gives no response within 5 seconds, a TimeoutError arrives and is reported as
        // 408.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 0, 0f));
        stringRequest.setShouldCache(false);// To Disable Cache
        try {
            // Older requests under the same tag are cancelled before the new one is added, so the
            // new request is not cancelled with them.
            if (isCancel)
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            BaseApplication.getInstance().addToRequestQueue(stringRequest, tag);
        } catch (Exception ignored) {
        }
    }

    /**
     * Same as requestWithListener, except that the caller's extra string is passed through to
     * onSuccess.
     */
    public void requestWithTag(final String url, final String tag, boolean isCancel, final WeatherListener listener, final RequestType requestType, final String extra) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The raw body goes through processResponse separately for the log line
                        // and for the listener.
                        DebugLog.logd("response: " + AppUtils.processResponse(response));
                        if (listener != null)
                            listener.onSuccess(requestType, AppUtils.processResponse(response), extra);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VolleyError", error.toString());

                if (listener != null) {
                    // This uses the same error-to-code mapping and order as requestWithListener.
                    if (error instanceof TimeoutError)
                        listener.onError(requestType, 408, "Network Error");
                    else if (error instanceof NoConnectionError)
                        listener.onError(requestType, 201, "Network Error");
                    else if (error instanceof AuthFailureError)
                        listener.onError(requestType, 401, "Network Error");
                    else if (error instanceof ServerError)
                        listener.onError(requestType, 100, "Network Error");
                    else if (error instanceof NetworkError)
                        listener.onError(requestType, 102, "Network Error");
                    else if (error instanceof ParseError)
                        listener.onError(requestType, 103, "Network Error");
                }

            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed = null;
                try {
                    parsed = new String(response.data, "UTF-8");

                    return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };
        // This is the same single 5-second attempt as in requestWithListener.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 0, 0f));
        stringRequest.setShouldCache(false);// To Disable Cache
        try {
            if (isCancel)
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            BaseApplication.getInstance().addToRequestQueue(stringRequest, tag);
        } catch (Exception ignored) {
        }
    }

    /**
     * Success calls onResult with true and a String (never null, since null becomes ""); an error
     * calls it with false and the error object itself.
     */
    public void requestWithCallback(final String url, final String tag, boolean isCancel,
                                    final ResultCallback callback) {
        // On success the processed body is passed, or an empty string in its place.
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        result = AppUtils.processResponse(result);
                        DebugLog.logd("response: " + result);
                        if (callback != null)
                            callback.onResult(true, result != null ? result : "");
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On error the VolleyError object itself is the payload, so callers must check the
                // boolean before treating the payload as text.
                if (callback != null)
                    callback.onResult(false, error);
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed = null;
                try {
                    parsed = new String(response.data, "UTF-8");

                    return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };
        // This is again a single attempt with a 5-second timeout.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 0, 0f));
        stringRequest.setShouldCache(false);// To Disable Cache
        try {
            if (isCancel)
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            BaseApplication.getInstance().addToRequestQueue(stringRequest, tag);
        } catch (Exception ignored) {
        }
    }

    /**
     * volley based request
     */
    public void requestWithContext(final Context context, final String url, final String tag, boolean isCancel,
                                   final ResultCallback callback) {
        // Unlike the other variants, the body is not passed through AppUtils.processResponse, and
        // no DefaultRetryPolicy is set on this request.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A null or empty body counts as failure and is reported with the text
                        // "Server error".
                        if (response != null && !(response.isEmpty())) {
                            if (callback != null)
                                callback.onResult(true, response);
                        } else if (callback != null)
                            callback.onResult(false, "Server error");
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Concatenating with "" turns the error into its toString text, so here the
                // payload is always a String.
                if (callback != null)
                    callback.onResult(false, "" + error);
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed = null;
                try {
                    parsed = new String(response.data, "UTF-8");

                    return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };
        stringRequest.setShouldCache(false);// To Disable Cache
        try {
            if (isCancel)
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            BaseApplication.getInstance().addToRequestQueue(stringRequest, tag);
        } catch (Exception ex) {
        }
    }

}
