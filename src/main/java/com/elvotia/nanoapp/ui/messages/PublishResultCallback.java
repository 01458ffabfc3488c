/*
 * Receives the result of each new_message publish; publishNewMessageSignal creates a new instance
 * for every publish, and the result changes nothing.
 */
package com.elvotia.nanoapp.ui.messages;

import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;

public final class PublishResultCallback extends PNCallback<PNPublishResult> {
    PublishResultCallback() {
    }

    @Override
    public void onResponse(PNPublishResult result, PNStatus status) {
        // the publish outcome is not acted upon
        status.isError();
    }

}
