/*
 * Callback that a groups row uses to report the membership record the user tapped.
 */
package com.elvotia.nanoapp.ui.verifyuser;

import com.parse.ParseObject;

public interface GroupsInterface {

  void onGroupSelected(ParseObject groupUser);
}
