/*
 * Callbacks a company-member row raises: own row tapped, another member tapped, configure, delete.
 */
package com.elvotia.nanoapp.ui.companysetup.users;

import com.parse.ParseObject;

public interface CompanyUsersInterface {
    void onSelfSelected();

    void onUserSelected(ParseObject companyUser);

    void onConfigure(final ParseObject companyUser);

    void onDelete(final ParseObject companyUser);
}
