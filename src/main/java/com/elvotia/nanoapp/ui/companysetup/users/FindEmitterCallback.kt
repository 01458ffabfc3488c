package com.elvotia.nanoapp.ui.companysetup.users

import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseObject
import g.a.a.b.d_2

internal class FindEmitterCallback(private val emitter: d_2<List<ParseObject>>) : FindCallback<ParseObject> {
    override fun done(list: List<ParseObject>?, e: ParseException?) {
        // An error goes to b and a list to c. a is called in both cases.
        if (e != null) {
            emitter.b(e)
        } else {
            emitter.c(list)
        }

        emitter.a()
    }
}
