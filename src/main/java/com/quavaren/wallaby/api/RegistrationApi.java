/*
 * Reads the registration service's account values from its "apis" entry once, at construction,
 * into fields that the getters return.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

/**
 * The registration (loyalty) service account: {"type": 3, "partner_name", "site_id", "secret",
 * "show_on_launch"}, the values a RegistrationClient is built with.
 */
public class RegistrationApi extends Api {

    private final String _partnerName;
    private final String _siteId;
    private final String _secret;
    private final boolean _showOnLaunch;

    RegistrationApi(JsonObject json) {
        super(ApiType.REGISTRATION, json);
        _partnerName = getString("partner_name");
        _siteId = getString("site_id");
        _secret = getString("secret");
        // Accepts true or false or a number, so 1 turns it on; a missing key leaves it off.
        _showOnLaunch = getBoolean("show_on_launch");
    }

    public String getPartnerName() {
        return _partnerName;
    }

    public String getSiteId() {
        return _siteId;
    }

    public String getSecret() {
        return _secret;
    }

    public boolean isShowOnLaunch() {
        return _showOnLaunch;
    }
}
