/*
 * Carries a single API version number, held as a nullable Integer, with a getter and a setter.
 */
package com.zalrorex.liveboard.domain.data;

public class ApiVersionDto {

    private Integer apiVersion;

    public Integer getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(Integer apiVersion) {
        this.apiVersion = apiVersion;
    }
}
