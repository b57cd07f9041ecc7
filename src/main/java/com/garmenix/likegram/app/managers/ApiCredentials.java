/*
 * Fetches a token and secret pair from the server's config/k endpoint with one blocking HTTP GET
 * and holds them immutably. The constructor is private, so fetchConfig is the only way to get an
 * instance.
 */
package com.garmenix.likegram.app.managers;

import com.garmenix.likegram.app.core.UrlBuilder;
import com.garmenix.likegram.app.network.request.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * The API token and secret that the server hands the app before a sign-in.
 */
public class ApiCredentials {

    private final String token;
    private final String secret;

    private ApiCredentials(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }

    public static ApiCredentials fetchConfig() throws IOException, JSONException {
        UrlBuilder urlBuilder = new UrlBuilder("config", "k").addParam("a", "5");
        JSONObject json = new JSONObject(new HttpClient().get(urlBuilder.buildDefault()).getBody());
        // A body that isn't a JSON object, or that lacks the t or k field, throws JSONException to
        // the caller.
        return new ApiCredentials(json.getString("t"), json.getString("k"));
    }

    public String getToken() {
        return token;
    }

    public String getSecret() {
        return secret;
    }
}
