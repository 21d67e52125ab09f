/*
 * Immutable holder for the domain name the API returns; the name may be null.
 */
package com.ixdelin.mobile.module.common.models;

public class Domain {

    private final String cName;

    public Domain(String cName) {
        this.cName = cName;
    }

    public String getcName() {
        return cName;
    }
}
