/*
 * Carries the login reply: the account, which Gson reads from the JSON key "user", and the access
 * token.
 */
package com.zalrorex.liveboard.domain.data;

import com.google.gson.annotations.SerializedName;

public class LoginResponseDto {

    @SerializedName("user")
    private AccountDto accountData;

    private String accessToken;


    public AccountDto getAccountData() {
        return accountData;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
