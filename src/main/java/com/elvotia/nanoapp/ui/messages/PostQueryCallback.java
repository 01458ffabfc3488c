/*
 * Adapts the Parse find callback of the post refresh query to an RxJava emitter. It sends the
 * exception to onError or the result list to onNext, then calls onComplete, which has no effect
 * after an error.
 */
package com.elvotia.nanoapp.ui.messages;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import io.reactivex.rxjava3.core.ObservableEmitter;

import java.util.List;

final class PostQueryCallback<T extends ParseObject> implements FindCallback<ParseObject> {
    final ObservableEmitter<List<ParseObject>> emitter;
    
    PostQueryCallback(final ObservableEmitter<List<ParseObject>> emitter) {
        this.emitter = emitter;
    }
    
    @Override
    public final void done(final List<ParseObject> list, final ParseException ex) {
        if (ex != null) {
            this.emitter.onError(ex);
        }
        else {
            this.emitter.onNext(list);
        }
        this.emitter.onComplete();
    }
}
