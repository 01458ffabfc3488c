package com.elvotia.nanoapp.ui.messages

import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseObject
import io.reactivex.rxjava3.core.ObservableEmitter

// Hands the result of a Parse find query to the emitter, then completes it.
internal class FindUsersCallback<T : ParseObject>(private val emitter: ObservableEmitter<List<ParseObject>>) : FindCallback<ParseObject> {
    /**
     * onComplete() runs after either branch, so it follows an error as well as a result.
     */
    override fun done(parseObjects: List<ParseObject>?, e: ParseException?) {
        if (e == null) {
            emitter.onNext(parseObjects)
        } else {
            emitter.onError(e)
        }

        emitter.onComplete()
    }
}
