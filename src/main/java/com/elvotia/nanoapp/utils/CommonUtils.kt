/*
 * Small shared helpers: random ids drawn from SecureRandom, timestamp parsing in the app's fixed
 * format, and Gson serialization, reached through one shared instance.
 */
package com.elvotia.nanoapp.utils

import com.google.gson.Gson
import java.security.SecureRandom
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CommonUtils {
    private val random = SecureRandom()

    /**
     * Each character is drawn independently from 62; a length of 0 returns an empty string.
     */
    fun randomAlphanumeric(length: Int): String =
        (1..length).map { ALPHANUMERIC[random.nextInt(ALPHANUMERIC.length)] }.joinToString("")

    /** Reads a timestamp written in [TIMESTAMP_FORMAT]; null when it is not one. */
    fun parseTimestamp(timestamp: String): Date? = try {
        // Only a ParseException becomes null; any other exception propagates.
        SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US).parse(timestamp)
    } catch (e: ParseException) {
        null
    }

    fun toJson(any: Any): String = Gson().toJson(any)

    companion object {
        @JvmField
        val instance = CommonUtils()
        // Millisecond precision with a numeric zone offset such as +0000; AppLogger writes this
        // format and parseTimestamp reads it back.
        const val TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
        private const val ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    }
}
