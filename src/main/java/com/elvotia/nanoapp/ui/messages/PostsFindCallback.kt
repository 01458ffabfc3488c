/*
 * Turns one Parse background find into a single RxJava result for loadPosts: an error goes to the
 * emitter as onError, otherwise the list is emitted once.
 */
package com.elvotia.nanoapp.ui.messages

import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseObject
import io.reactivex.rxjava3.core.ObservableEmitter

internal class PostsFindCallback(private val emitter: ObservableEmitter<List<ParseObject>>) : FindCallback<ParseObject> {

    override fun done(list: MutableList<ParseObject>?, e: ParseException?) {

        if (e != null) {
            emitter.onError(e)
        } else {
            emitter.onNext(list)
        }

        // After onError this has no effect; on success it ends the stream after the single list.
        emitter.onComplete()
    }
}
