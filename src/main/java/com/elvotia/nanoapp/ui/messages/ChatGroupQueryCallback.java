/*
 * Turns a Parse find callback into RxJava emissions for loadOrCreateChatGroup. When the query
 * finishes, the emitter it was given either emits the matching chat groups or fails with the Parse
 * error, and the stream then completes.
 */
package com.elvotia.nanoapp.ui.messages;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import io.reactivex.rxjava3.core.ObservableEmitter;

import java.util.List;

final class ChatGroupQueryCallback<T extends ParseObject> implements FindCallback<ParseObject> {
    final ObservableEmitter<List<ParseObject>> emitter;

    @Override
    public final void done(List<ParseObject> chatGroups, ParseException error) {
        if (error != null) {
            this.emitter.onError(error);
        } else {
            this.emitter.onNext(chatGroups);
        }

        this.emitter.onComplete();
    }

    ChatGroupQueryCallback(ObservableEmitter<List<ParseObject>> emitter) {
        this.emitter = emitter;
    }
}
