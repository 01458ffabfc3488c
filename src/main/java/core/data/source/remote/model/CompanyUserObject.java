/*
 * Parse "CompanyUser" entity whose setLastActive stores a date under "lastActive" or removes that
 * key when given null.
 */
package core.data.source.remote.model;

import com.parse.ParseClassName;

import java.util.Date;

@ParseClassName("CompanyUser")
public final class CompanyUserObject extends ParseEntity {
    public final void setLastActive(final Date lastActive) {
        if (lastActive != null) {
            put("lastActive", lastActive);
            return;
        }
        remove("lastActive");
    }
}
