/*
 * Bridges a Parse find callback to an RxJava emitter. A failure is sent as an error; otherwise the
 * result list is emitted as a single item.
 */
package com.elvotia.nanoapp.ui.posts;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import io.reactivex.rxjava3.core.ObservableEmitter;

import java.util.List;

final class QueryCallbackHandler<T extends ParseObject> implements FindCallback<ParseObject> {
    final ObservableEmitter emitter;

    QueryCallbackHandler(ObservableEmitter emitter) {
        this.emitter = emitter;
    }

    @Override
    public final void done(List<ParseObject> list, ParseException e) {
        if (e != null) {
            this.emitter.onError(e);
        } else {
            this.emitter.onNext(list);
        }
        // After onError the emitter has already terminated, so this completion only takes effect
        // on success.
        this.emitter.onComplete();
    }
}
