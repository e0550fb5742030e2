package com.calvezo.app.api.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.calvezo.app.R;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Location;
import com.calvezo.app.api.model.Session;
import com.calvezo.app.api.util.GsonFactoryImpl;
import com.google.common.collect.Maps;
import com.google.gson.Gson;

import java.util.Map;
import java.util.Set;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;

/**
 * Abstract factory creates RestAdapter for server-client communications.
 *
 * Sub-classes should implement their way of getting their own URI for particular task and add default headers.
 * By default it adds User-Agent, Accept-Charset, Accept-Language headers.
 */
public abstract class AbstractRestAdapterFactory {

    protected final Map<String, String> mDefaultRequestHeaders;
    protected final Map<String, String> mDefaultRequestQueryParams;

    /**
     * init runs inside this constructor, before any subclass field is assigned. The default
     * headers, including location, are therefore captured once per factory.
     */
    public AbstractRestAdapterFactory() {
        mDefaultRequestHeaders = Maps.newHashMap();
        mDefaultRequestQueryParams = Maps.newHashMap();
        init();
    }

    /**
     * Factory method to provide specific API REST classes.
     *
     * @return API specific endpoint URL.
     */
    public abstract String getDefaultServerUrl(Context context);

    /**
     * Creates new RestAdapter instance.
     *
     * @param context environment context.
     * @return RestAdapter instance.
     */
    public RestAdapter create(Context context) {
        return createBuilder(context).build();
    }

    /**
     * Returns a RestAdapter builder.
     *
     * @param context environment context.
     * @return RestAdapter.Builder instance.
     */
    public RestAdapter.Builder createBuilder(Context context) {
        return new RestAdapter.Builder()
                .setEndpoint(getDefaultServerUrl(context))
                .setConverter(getDefaultConverter())
                .setRequestInterceptor(getDefaultRequestInterceptor());
    }

    public Converter getDefaultConverter() {
        return createGsonConverter();
    }

    /**
     * The header and query getters are called on every request, so subclass overrides can change
     * values per request. Every entry is added to every request.
     */
    private RequestInterceptor getDefaultRequestInterceptor() {
        return new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                Set<Map.Entry<String, String>> headersEntrySet = getRequestHeaders().entrySet();
                for (Map.Entry<String, String> headerEntry : headersEntrySet) {
                    request.addHeader(headerEntry.getKey(), headerEntry.getValue());
                }

                Set<Map.Entry<String, String>> queryParamsEntrySet = getRequestQueryParams().entrySet();
                for (Map.Entry<String, String> queryParamEntry : queryParamsEntrySet) {
                    request.addQueryParam(queryParamEntry.getKey(), queryParamEntry.getValue());
                }
            }
        };
    }

    private void init() {
        mDefaultRequestHeaders.put("User-Agent", API.getUserAgent());
        mDefaultRequestHeaders.put("Accept-Charset", "UTF-8");
        mDefaultRequestHeaders.put("Accept-Language", API.androidDeviceLanguage);

        // Geo-Position is sent as "latitude;longitude", e.g. "51.5;-0.12", and only when a valid
        // location is known at construction.
        final Location location = API.getInstance().getLocation();
        if (location != null && location.isValid()) {
            mDefaultRequestHeaders.put("Geo-Position", location.getLatitude() + ";" + location.getLongitude());
        }
    }

    /**
     * Default request headers that will be applied to all further requests.
     */
    protected Map<String, String> getRequestHeaders() {
        return mDefaultRequestHeaders;
    }

    /**
     * Default request query parameters that will be applied to all further requests.
     */
    protected Map<String, String> getRequestQueryParams() {
        return mDefaultRequestQueryParams;
    }

    /**
     * Checks if current home url presented otherwise return default home server url
     *
     * @param context environment context.
     * @return default or initialized home URL.
     */
    protected String getHomeServerUrl(Context context) {
        // A stored home URL takes precedence. An empty or null one falls back to the bundled
        // api_url resource.
        String homeUrl = Session.getHomeUrl();

        if (TextUtils.isEmpty(homeUrl)) {
            homeUrl = context.getString(R.string.api_url);
        }

        return trimServerUrl(homeUrl);
    }

    /**
     * Strips at most one trailing slash so appended paths don't produce "//"; "x//" becomes "x/".
     */
    private String trimServerUrl(String url) {
        return (url.charAt(url.length() - 1) == '/') ? url.substring(0, url.length() - 1) : url;
    }

    private Converter createGsonConverter() {
        // Custom gson from the app's factory
        Gson gson = (new GsonFactoryImpl()).create();
        return new GsonConverter(gson);
    }
}
