/*
 * Lists the authentication methods a factor can use; toAuth maps certificates to "c", SMS and
 * identity provider to "r", and every other method to "p".
 */
package com.velrino.VPN.data;

public enum AuthenticationMethod {
  AUTH_METHOD_UNKNOWN,
  AUTH_METHOD_USER_SELECT,
  AUTH_METHOD_PASSWORD,
  AUTH_METHOD_CERTIFICATE,
  AUTH_METHOD_SECURE_ID,
  AUTH_METHOD_SMS,
  AUTH_METHOD_USERNAME_ONLY,
  AUTH_METHOD_IDENTITY_PROVIDER;

  public String toAuth() {
    switch(this) {
      case AUTH_METHOD_CERTIFICATE:
        return "c";
      case AUTH_METHOD_SMS:
      case AUTH_METHOD_IDENTITY_PROVIDER:
        return "r";
      default:
        return "p";
    }
  }
}
