/*
 * Builds an event-report URL from the user id, the event type's name and an extra string. It then
 * posts that URL with an empty body on AsyncTask's shared pool, so the caller never waits, and a
 * failure is only logged.
 */
package com.garmenix.likegram.app.managers;

import android.os.AsyncTask;

import com.garmenix.likegram.app.core.Logger;
import com.garmenix.likegram.app.core.UrlBuilder;
import com.garmenix.likegram.app.network.request.HttpClient;

import java.io.IOException;
import java.util.Collections;

/**
 * Reports events to the server, off the UI thread; a report that fails is dropped.
 */
public class ReportSender {

    /**
     * Passes an empty extra, so the x parameter is still sent, with an empty value.
     */
    public static void send(String userId, EventType type) {
        send(userId, type, "");
    }

    public static void send(String userId, EventType type, String extra) {
        // The URL is built on the calling thread before anything is queued, so a null type throws
        // here, in the caller, rather than inside the pool.
        final String url = new UrlBuilder("event", "r")
                .addParam("u", userId)
                .addParam("e", type.name())
                .addParam("x", extra)
                .buildDefault();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    new HttpClient().post(url, "", new byte[0], Collections.<String, String>emptyMap());
                } catch (IOException e) {
                    Logger.logError(ReportSender.class, "Reporting an event", e);
                }
            }
        });
    }
}
