/*
 * Callback that receives the company-user record whose row was tapped in the selection list.
 */
package com.elvotia.nanoapp.ui.messages;

import com.parse.ParseObject;

public interface UserSelectListener {
    void onUserSelected(ParseObject companyUser);
}
