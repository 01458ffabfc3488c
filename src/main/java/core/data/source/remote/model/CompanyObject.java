/*
 * Binds ParseEntity to the Parse class name "Company" and adds no members.
 */
package core.data.source.remote.model;

import com.parse.ParseClassName;

@ParseClassName("Company")
public final class CompanyObject extends ParseEntity {
}
