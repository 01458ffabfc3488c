/*
 * Base for Parse entities that sets the "status" key, or removes it when given null; setActive
 * writes the string "active".
 */
package core.data.source.remote.model;

import com.parse.ParseObject;

public abstract class ParseEntity extends ParseObject {
    public void setStatus(String status) {
        if (status != null) {
            put("status", status);
        } else {
            remove("status");
        }
    }

    public void setActive() {
        setStatus(CompanyStatus.ACTIVE.getValue());
    }

    public static final Companion Companion = new Companion();

    public final static class Companion {
        private Companion() {
        }
    }
}
