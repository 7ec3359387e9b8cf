/*
 * Caches an auth string and logs in through the authenticator when the cache is empty or when
 * updateAuth is called with a ZabbixConfig.
 */
package com.torrerio.imanager.commontypes;

import com.torrerio.imanager.zabbix.ZabbixAuthenticator;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ZabbixAuthentication {

    private String auth;

    private ZabbixAuthenticator authenticator;

    public String getAuth() throws IOException {
        // Both null and an empty string trigger a login. setAuthenticator must therefore be called
        // before the first getAuth that finds no cached value.
        if(StringUtils.isEmpty(auth)){
            auth = authenticator.login();
        }
        return auth;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    public void setAuthenticator(ZabbixAuthenticator authenticator) {
        this.authenticator = authenticator;
    }

    public void updateAuth(ZabbixConfig config) throws IOException {
        // This always logs in again and overwrites the cached value, even when one is present.
        this.auth = authenticator.login(config);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(auth).append(authenticator).hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        ZabbixAuthentication that = (ZabbixAuthentication) o;
        // Two instances are equal only when their authenticators are equal by their own equals and
        // their cached auth strings match.
        EqualsBuilder builder = new EqualsBuilder().append(this.authenticator,that.authenticator).append(this.auth,that.auth);
        return builder.isEquals();
    }

}
