/*
 * Login reply holding the account from the JSON "user" field and the access token.
 */
package com.zalrorex.liveboard.network.data;

import com.google.gson.annotations.SerializedName;

public class LoginResponseData {

    @SerializedName("user")
    private AccountData accountData;

    private String accessToken;

    public AccountData getAccountData() {
        return accountData;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
