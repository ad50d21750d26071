/*
 * Holds the account fields of the signed-in user, read from the login response's "user" object. It
 * is Serializable, and so is the nested Trial, so the whole object can be serialized.
 */
package com.zalrorex.liveboard.network.data;

import java.io.Serializable;

public class AccountData implements Serializable {

    private String id;
    private String name;
    private String email;
    private String profileImageUrl;
    /**
     * Boxed Booleans stay null when the response omits them, so isVerified and
     * getCanStartConference may return null. canImportPdfUnlimitedPages is primitive and defaults
     * to false.
     */
    private Boolean verified;
    private Boolean canStartConference;
    private Trial trial;
    private boolean canImportPdfUnlimitedPages;
    private String organizationId;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public Boolean isVerified() {
        return verified;
    }

    public Boolean getCanStartConference() {
        return canStartConference;
    }

    public Trial getTrial() {
        return trial;
    }

    public boolean isCanImportPdfUnlimitedPages() {
        return canImportPdfUnlimitedPages;
    }

    public String getOrganizationId() {
        return organizationId;
    }
}
