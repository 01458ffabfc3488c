package com.elvotia.nanoapp.ui.messages;

import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;

/**
 * The publish status is read but not acted on. Success and error look the same to the caller.
 */
public final class PublishResultCallback extends PNCallback<PNPublishResult> {
    PublishResultCallback() {
    }

    @Override
    public void onResponse(PNPublishResult pnPublishResult, PNStatus pnStatus) {
        pnStatus.isError();
    }
}
