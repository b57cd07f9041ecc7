/*
 * Assembles request URLs by plain concatenation of the base URL, controller, a slash, the action
 * and a query string that addParam grows. Each key and value is UTF-8 form-encoded, so spaces
 * become plus signs.
 */
package com.garmenix.likegram.app.core;

import com.garmenix.likegram.app.LikegramApplication;
import com.garmenix.likegram.app.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the server's URLs: base URL, controller, action and the query parameters in the order
 * added.
 */
public class UrlBuilder {

    private final String controller;
    private final String action;
    private final StringBuilder query = new StringBuilder();

    public UrlBuilder(String controller, String action) {
        this.controller = controller;
        this.action = action;
    }

    /**
     * The base URL is the base_url resource; the system property likegram.baseUrl, where set,
     * points the app at another server.
     */
    public static String getBaseUrl() {
        return System.getProperty("likegram.baseUrl",
                LikegramApplication.getContext().getString(R.string.base_url));
    }

    public static String getErrorReportUrl() {
        return new UrlBuilder("crash", "r").buildDefault();
    }

    public UrlBuilder addParam(String key, String value) {
        // The first parameter opens with ? and later ones with &, and a null value is sent as an
        // empty one. Example: config, k and addParam("a", "5") build the base URL followed by
        // config/k?a=5.
        query.append(query.length() == 0 ? '?' : '&').append(encode(key)).append('=')
                .append(encode(value == null ? "" : value));
        return this;
    }

    public String buildDefault() {
        // No slash is added between the base and the controller, so the base URL has to end with
        // one.
        return getBaseUrl() + controller + "/" + action + query;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
