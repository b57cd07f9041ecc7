/*
 * Pairs an order from the server with a MediaItem built once from the order's payload, so one row
 * object gives the adapter both the photo and the progress.
 */
package com.garmenix.likegram.app.ViewGadgets;

import com.garmenix.likegram.app.core.MediaItem;
import com.garmenix.likegram.app.network.response.ActionRequest;

/**
 * An order of likes and the photo it is for.
 */
public class OrderItem {

    private final ActionRequest request;
    private final MediaItem photo;

    public OrderItem(ActionRequest request) {
        this.request = request;
        this.photo = new MediaItem(request.getPayload());
    }

    ActionRequest getRequest() {
        return request;
    }

    public MediaItem getPhoto() {
        return photo;
    }
}
