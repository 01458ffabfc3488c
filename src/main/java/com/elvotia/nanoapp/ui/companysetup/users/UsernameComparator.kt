/*
 * Sorts company-user records by their linked user's username, ignoring case, so "bob" comes before
 * "Carl"; a missing username throws.
 */
package com.elvotia.nanoapp.ui.companysetup.users

import com.parse.ParseObject

internal object UsernameComparator : Comparator<ParseObject> {
    override fun compare(record1: ParseObject, record2: ParseObject) = record1.getParseUser("user").getString("username").compareTo(record2.getParseUser("user").getString("username"), ignoreCase = true)
}
