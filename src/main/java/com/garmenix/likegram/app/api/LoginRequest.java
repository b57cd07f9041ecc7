/*
 * Builds a URL-encoded form from the username, password, device id, client id, API token and app
 * version. It posts the form to the account login endpoint and parses the reply body as an
 * AccountMessage.
 */
package com.garmenix.likegram.app.api;

import com.garmenix.likegram.app.core.Logger;
import com.garmenix.likegram.app.core.UrlBuilder;
import com.garmenix.likegram.app.managers.ApiCredentials;
import com.garmenix.likegram.app.managers.VersionManager;
import com.garmenix.likegram.app.network.api.message.AccountMessage;
import com.garmenix.likegram.app.network.request.HttpClient;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * Signs in with the photo service's username and password; the server answers an AccountMessage.
 */
public class LoginRequest {

    /**
     * A server that can't be reached answers UNKNOWN_ERROR.
     */
    public AccountMessage login(String username, String password, String deviceId, String clientId,
                                ApiCredentials credentials) {
        // Keys and values alternate, so fields[i] is a key and fields[i + 1] is its value, and the
        // loop below steps by two.
        String[] fields = {"u", username, "pw", password, "i", deviceId, "c", clientId,
                "t", credentials.getToken(), "v", VersionManager.getVersionString()};
        StringBuilder form = new StringBuilder();
        try {
            for (int i = 0; i < fields.length; i += 2) {
                // For example, username "a b" and password "x&y" give "u=a+b&pw=x%26y&..."
                // Encoding keeps a & or = inside a value from splitting the fields.
                form.append(i == 0 ? "" : "&").append(fields[i]).append('=')
                        .append(URLEncoder.encode(fields[i + 1], "UTF-8"));
            }
            String reply = new HttpClient().post(new UrlBuilder("account", "login").buildDefault(),
                    "application/x-www-form-urlencoded", form.toString().getBytes(StandardCharsets.UTF_8),
                    Collections.<String, String>emptyMap()).getBody();
            return AccountMessage.fromString(reply);
        } catch (IOException e) {
            Logger.logError(LoginRequest.class, "Sign in", e);
            // UnsupportedEncodingException from encode is an IOException too, so it ends here
            // along with network failures.
            return AccountMessage.unknownError();
        }
    }
}
