package com.elvotia.nanoapp.ui.messages

import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseObject
import g.a.a.b.d_2

// Hands the result of a Parse find query to the emitter, then completes it.
internal class FindUsersCallback<T : ParseObject>(private val emitter: d_2<List<ParseObject>>) : FindCallback<ParseObject> {
    /**
     * a() runs after either branch, so it follows an error as well as a result.
     */
    override fun done(parseObjects: List<ParseObject>?, e: ParseException?) {
        if (e == null) {
            emitter.c(parseObjects)
        } else {
            emitter.b(e)
        }

        emitter.a()
    }
}
