/*
 * Turns a Parse find callback into RxJava emissions for loadMessages. When the message query
 * finishes, the emitter it was given either emits the matching messages or fails with the Parse
 * error, and the stream then completes.
 */
package com.elvotia.nanoapp.ui.messages;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import io.reactivex.rxjava3.core.ObservableEmitter;

import java.util.List;

final class MessageQueryCallback<T extends ParseObject> implements FindCallback<ParseObject> {
    final ObservableEmitter<List<ParseObject>> emitter;

    @Override
    public final void done(List<ParseObject> messages, ParseException error) {
        if (error != null) {
            this.emitter.onError(error);
        } else {
            this.emitter.onNext(messages);
        }

        this.emitter.onComplete();
    }

    MessageQueryCallback(ObservableEmitter<List<ParseObject>> emitter) {
        this.emitter = emitter;
    }
}
