/*
 * Application subclass that records the application context, registers the Parse subclasses and
 * connects the Parse SDK to the server given by string resources. The database is created lazily
 * from the stored context, so getDatabase and getAppContext work only after onCreate has run.
 */
package com.elvotia.nanoapp.utils

import android.app.Application
import android.content.Context
import androidx.room.Room
import com.elvotia.nanoapp.R
import com.elvotia.nanoapp.localdata.offlinedata.NanoDatabase
import com.parse.Parse
import com.parse.ParseObject
import core.data.source.remote.model.CompanyObject
import core.data.source.remote.model.CompanyUserObject
import core.data.source.remote.model.UserObject

/**
 * The Application: connects Parse to the server named in the settings (res/values/settings.xml).
 * The local database is built once per process, when first asked for.
 */
open class NanoApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Set first because the lazy database and getAppContext read it; reading it before
        // onCreate throws UninitializedPropertyAccessException.
        context = this
        // Registering before Parse.initialize lets fetched objects of these classes come back as
        // the subclasses.
        ParseObject.registerSubclass(CompanyObject::class.java)
        ParseObject.registerSubclass(CompanyUserObject::class.java)
        ParseObject.registerSubclass(UserObject::class.java)
        Parse.initialize(Parse.Configuration.Builder(this)
            .applicationId(getString(R.string.parse_application_id))
            .server(getString(R.string.parse_server_url))
            .build())
    }

    companion object {
        private lateinit var context: Context
        /**
         * lazy is synchronized by default, so concurrent first calls still build a single
         * database.
         */
        private val nanoDatabase: NanoDatabase by lazy {
            Room.databaseBuilder(context, NanoDatabase::class.java, "nano.db").build()
        }

        fun getDatabase(): NanoDatabase = nanoDatabase

        /** The application context, for code that has none of its own. */
        fun getAppContext(): Context = context
    }
}
