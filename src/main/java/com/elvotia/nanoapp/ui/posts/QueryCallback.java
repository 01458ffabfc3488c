package com.elvotia.nanoapp.ui.posts;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import io.reactivex.rxjava3.core.ObservableEmitter;

import java.util.List;

// Forwards the result of a Parse query to the emitter and then ends the stream.
final class QueryCallback implements FindCallback<ParseObject> {
    final ObservableEmitter<List<ParseObject>> emitter;

    @Override
    public final void done(List<ParseObject> result, ParseException e) {
        // Each call forwards either the error or the result list, never both.
        if (e != null) {
            this.emitter.onError(e);
        } else {
            this.emitter.onNext(result);
        }
        this.emitter.onComplete();
    }

    QueryCallback(ObservableEmitter<List<ParseObject>> emitter) {
        this.emitter = emitter;
    }
}
