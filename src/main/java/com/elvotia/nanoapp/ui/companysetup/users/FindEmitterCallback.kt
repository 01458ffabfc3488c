package com.elvotia.nanoapp.ui.companysetup.users

import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseObject
import io.reactivex.rxjava3.core.ObservableEmitter

internal class FindEmitterCallback(private val emitter: ObservableEmitter<List<ParseObject>>) : FindCallback<ParseObject> {
    override fun done(list: List<ParseObject>?, e: ParseException?) {
        // An error goes to onError and a list to onNext. onComplete is called in both cases.
        if (e != null) {
            emitter.onError(e)
        } else {
            emitter.onNext(list)
        }

        emitter.onComplete()
    }
}
