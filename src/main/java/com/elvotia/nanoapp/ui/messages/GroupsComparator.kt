/*
 * Sorts Parse rows newest first by their "lastMessageDate"; because compareValues ranks null
 * lowest and the arguments are swapped, undated rows go last.
 */
package com.elvotia.nanoapp.ui.messages

import com.parse.ParseObject
import java.util.Comparator

// Orders items by "lastMessageDate", newest first
internal class GroupsComparator<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        return compareValues((second as ParseObject).getDate("lastMessageDate"), (first as ParseObject).getDate("lastMessageDate"))
    }
}
