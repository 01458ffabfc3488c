/*
 * Status values, each holding the lowercase string stored in a Parse "status" field.
 */
package core.data.source.remote.model;

public enum CompanyStatus {
    ACTIVE("active"),
    DELETED("deleted"),
    ARCHIVED("archived");

    private final String value;
    public final String getValue() {
        return this.value;
    }

    private CompanyStatus(String value) {
        this.value = value;
    }
}
