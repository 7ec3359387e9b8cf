/*
 * CAS username/password handler that hands the credential check to an injected authenticator and
 * builds the principal from attributes supplied by an injected attribute source. Both
 * collaborators arrive through the two Aware setters and must be set before the first
 * authentication, because the check reads them without null checks.
 */
package com.torrerio.imanager.casserver.adaptor;

import com.torrerio.imanager.casserver.bridging.api.AuthenticateUsernamePassword;
import com.torrerio.imanager.casserver.bridging.api.AuthenticateUsernamePasswordAware;
import com.torrerio.imanager.casserver.bridging.api.UserAttribute;
import com.torrerio.imanager.casserver.bridging.api.UserAttributeAware;

import java.security.GeneralSecurityException;
import java.util.Map;

import javax.security.auth.login.FailedLoginException;

import org.jasig.cas.authentication.HandlerResult;
import org.jasig.cas.authentication.PreventedException;
import org.jasig.cas.authentication.UsernamePasswordCredential;
import org.jasig.cas.authentication.handler.support.AbstractUsernamePasswordAuthenticationHandler;

public class UsernamePasswordAuthenticationHandler extends
    AbstractUsernamePasswordAuthenticationHandler
    implements AuthenticateUsernamePasswordAware, UserAttributeAware {
  private AuthenticateUsernamePassword authenticator;
  private UserAttribute userAttribute;

  @Override
  protected HandlerResult authenticateUsernamePasswordInternal(
      UsernamePasswordCredential transformedCredential) throws GeneralSecurityException, PreventedException {
    String username = transformedCredential.getUsername();
    // The authenticator returns the principal name to use, which can differ from the login name;
    // null means the credentials were rejected.
    String name = authenticator.authenticate(username, transformedCredential.getPassword());
    if (null == name) {
      throw new FailedLoginException();
    }
    // Attributes are looked up by the returned name, not by the typed username, and the map is
    // then changed in place.
    Map map = userAttribute.get(name);
    // The login name as typed is kept under this key, because the principal id below is the
    // authenticator's name instead.
    map.put("^username^", username);
    return createHandlerResult(transformedCredential, principalFactory
        .createPrincipal(name, map), null);
  }

  @Override
  public void setAuthenticateUsernamePassword(
      AuthenticateUsernamePassword authenticateUsernamePassword) {
    this.authenticator = authenticateUsernamePassword;
  }

  @Override
  public void setUserAttribute(UserAttribute userAttribute) {
    this.userAttribute = userAttribute;
  }

}
