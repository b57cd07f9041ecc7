/*
 * Keeps remote configuration values as a single shared instance. refresh() downloads a JSON
 * payload over HTTP, parses it into a new instance that replaces the shared one, and only then
 * saves the raw JSON to preferences. getInstance() builds the instance on first use from that
 * saved JSON. The preference key includes the app's version code, so JSON saved by another build
 * is not read. getInstance() therefore depends on a parseable payload having been saved for the
 * current version code.
 */
package com.garmenix.likegram.app.managers;

import android.content.Context;
import android.content.pm.PackageManager;

import com.garmenix.likegram.app.LikegramApplication;
import com.garmenix.likegram.app.core.Logger;
import com.garmenix.likegram.app.core.StorageUtils;
import com.garmenix.likegram.app.core.UrlBuilder;
import com.garmenix.likegram.app.network.request.HttpClient;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionManager {

    /**
     * Set either lazily from stored JSON in getInstance() or by each successful refresh().
     */
    private static VersionManager instance;

    public int likeBreakTime;
    public int autoLikeBreakTime;
    public int maxLikeNumber;
    public int dailyLikePhotoCount;
    public int dailyPhotoLikeCount;
    public String  payPalClientId;
    public int referralBonus;
    public int allowed;
    public boolean adColonyPreferred;
    public int minLikeCount;
    public int minViewCount;
    public int coinsPerView;
    public int shortVideoCoinCount;
    public String liDomain;
    public boolean apEnabled;
    public boolean updateAvailable;
    public boolean updateRequired;


    /**
     * Returns the existing instance if there is one; otherwise it parses the stored payload. A
     * JSONException is logged and rethrown unchecked, so callers get no instance on bad or
     * incomplete stored data.
     */
    public static VersionManager getInstance() {
        if (instance == null) {
            try {
                instance = parseConfig(StorageUtils.getPreference(getConfigKey()));
            } catch (JSONException e) {
                Logger.logError(VersionManager.class, "Refresh version manager", e);
                throw new RuntimeException(e);
            }
        }
        return instance;
    }

    /**
     * Every key is read with a throwing getter, so one missing or non-coercible field aborts the
     * whole parse with JSONException and no partial instance is returned.
     */
    private static VersionManager parseConfig(String jsonString) throws JSONException {
        VersionManager result = new VersionManager();
        JSONObject jsonObject = new JSONObject(jsonString);
        result.likeBreakTime = jsonObject.getInt("likeButtonBreakTime");
        result.autoLikeBreakTime = jsonObject.getInt("likeButtonBreakTimeAuto");
        result.maxLikeNumber = jsonObject.getInt("maxlikenumber");
        result.dailyLikePhotoCount = jsonObject.getInt("dailyLikePhotoCount");
        result.dailyPhotoLikeCount = jsonObject.getInt("dailyLikePhotoLikeCount");
        result.shortVideoCoinCount = jsonObject.getInt("shortVideoCoinCount");
        result.payPalClientId = jsonObject.getString("payPalClientId");
        result.referralBonus = jsonObject.getInt("ReferalBonus");
        result.allowed = jsonObject.getInt("allowed");
        result.adColonyPreferred = jsonObject.getBoolean("adColonyPreferred");
        result.minLikeCount = jsonObject.getInt("minLikeCount");
        result.minViewCount = jsonObject.getInt("minViewCount");
        result.coinsPerView = jsonObject.getInt("coinsPerView");
        result.liDomain = jsonObject.getString("lidomain");
        result.apEnabled = jsonObject.getBoolean("ap");
        // Graded update level: for example 2 sets both updateRequired and updateAvailable, 1 sets
        // only updateAvailable, and 0 or less sets neither.
        int updateLevel = jsonObject.getInt("vn2");
        result.updateRequired = updateLevel >= 2;
        result.updateAvailable = updateLevel >= 1;
        return result;
    }

    public static boolean refresh() {
        boolean result = true;
        UrlBuilder urlBuilder = new UrlBuilder("config", "g")
                .addParam("p", "a")
                .addParam("a", "5");
        try {
            HttpClient httpClient = new HttpClient();
            String payload = httpClient.get(urlBuilder.buildDefault()).getBody();
            // Parsing comes before saving, so a payload that fails to parse is never stored and
            // leaves the current instance as it was.
            instance = parseConfig(payload);
            StorageUtils.setPreference(getConfigKey(), payload);
        } catch (IOException | JSONException e) {
            // False on an I/O or JSON failure; the previous instance and the saved payload both
            // stay unchanged.
            result = false;
            Logger.logError(VersionManager.class, "Refresh version manager", e);
        }
        return result;
    }

    public static String getVersionString() {
        return String.valueOf(getVersionCode());
    }

    /**
     * Falls back to 0 when the package manager or package name is null, or the lookup fails, which
     * makes the config key "vp4.0".
     */
    private static int getVersionCode() {
        int v = 0;
        Context context = LikegramApplication.getContext();
        try {
            PackageManager manager = context.getPackageManager();
            String name = context.getPackageName();
            if (manager != null && name != null) {
                v = manager.getPackageInfo(name, 0).versionCode;
            }
        } catch (PackageManager.NameNotFoundException ignored) {

        }
        return v;
    }

    private static String getConfigKey() {
        // For example, version code 57 gives the preference key "vp4.57".
        return "vp4." + getVersionString();
    }

}
