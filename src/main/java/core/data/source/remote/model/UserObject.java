/*
 * Parse "_User" subclass whose Companion exposes the currently logged-in user typed as UserObject.
 */
package core.data.source.remote.model;

import com.parse.ParseClassName;
import com.parse.ParseUser;

@ParseClassName("_User")
public final class UserObject extends ParseUser {

    public final static class Companion {
        private Companion() {
            // Empty construction to prevent outside instantiation of a Utility Type
        }

        public final UserObject getCurrentUser() {
            ParseUser parseUser = ParseUser.getCurrentUser();
            // The result is null both when no user is logged in and when the current user is not a
            // UserObject instance, so callers must handle null either way.
            UserObject userObject = parseUser instanceof UserObject ? (UserObject) parseUser : null;
            return userObject;
        }
    }

    public static final UserObject.Companion Companion = new UserObject.Companion();
}
