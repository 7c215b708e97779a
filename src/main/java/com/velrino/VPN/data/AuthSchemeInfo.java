/*
 * Holds one authentication factor: its AuthenticationMethod, a SecurID card type and three
 * optional custom prompt strings. Instances come from JSON, from a Parcel or from a legacy integer
 * id, and leave through toJSONObject, writeToParcel and toId. The card type is read and written
 * only for AUTH_METHOD_SECURE_ID, and the factories give every other type NO_CARD, so each reader
 * must apply the same rule as its writer. equals and hashCode cover the type, the card type and
 * all three strings.
 */
package com.velrino.VPN.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthSchemeInfo implements Parcelable {

  public final AuthenticationMethod type;
  public final String customDisplayHeader;
  public final String customDisplayUsername;
  public final String customDisplayPassword;
  /**
   * NO_CARD for every factor other than SecurID, as each factory below sets it.
   */
  public final SecurIdType secureIdType;

  /**
   * Construct Authentication Factor object for all methods except for SecurID
   */
  private AuthSchemeInfo(final AuthenticationMethod authMethodType, final String customDisplayHeader, final String customDisplayUsername, final String customDisplayPassword) {
    this.type = authMethodType;
    this.customDisplayHeader = customDisplayHeader;
    this.customDisplayUsername = customDisplayUsername;
    this.customDisplayPassword = customDisplayPassword;
    this.secureIdType = SecurIdType.NO_CARD;
  }

  private AuthSchemeInfo(final AuthenticationMethod authMethodType, final SecurIdType securIdType,
                        final String customDisplayHeader, final String customDisplayUsername,
                        final String customDisplayPassword) {
    this.type = authMethodType;
    this.customDisplayHeader = customDisplayHeader;
    this.customDisplayUsername = customDisplayUsername;
    this.customDisplayPassword = customDisplayPassword;
    this.secureIdType = securIdType;
  }

  public static AuthSchemeInfo fromJSONObject(final JSONObject obj) throws JSONException {
    try {
      // valueOf throws IllegalArgumentException for an unknown name, which the catch below
      // converts.
      final AuthenticationMethod authMethodType = AuthenticationMethod.valueOf(obj.getString("authMethodType"));
      final SecurIdType securIdType = authMethodType == AuthenticationMethod.AUTH_METHOD_SECURE_ID ? SecurIdType.valueOf(obj.getString("secureIdType")) : SecurIdType.NO_CARD;
      // optString yields "" for a missing key, so these fields come out as "" rather than null;
      // the key names must match those written by toJSONObject, including "customDisplayUserName".
      final String customDisplayHeader = normalizeString(obj.optString("customDisplayHeader"));
      final String customDisplayUsername = normalizeString(obj.optString("customDisplayUserName"));
      final String customDisplayPassword = normalizeString(obj.optString("customDisplayPassword"));

      return new AuthSchemeInfo(authMethodType, securIdType, customDisplayHeader, customDisplayUsername, customDisplayPassword);
    } catch (final IllegalArgumentException e) {
      // Rethrown as a JSONException with the original as its cause, so callers such as
      // AuthRealm.fromJSONObject handle a single exception type.
      final JSONException jSONException = new JSONException("Illegal argument");
      jSONException.initCause(e);
      throw jSONException;
    }
  }

  public static AuthSchemeInfo fromOldAuthenticationId(final int id) {
    final AuthenticationMethod type;
    final SecurIdType securIdType;
    final boolean secureId;

    // Ids 2, 4 and 5 are SecurID with ANY_CARD, PINPAD and KEYFOB; any id outside 0 to 5 falls
    // back to password.
    switch (id) {
      case 0:
        type =  AuthenticationMethod.AUTH_METHOD_PASSWORD;
        securIdType = SecurIdType.NO_CARD;
        secureId = false;
        break;
      case 1:
        type = AuthenticationMethod.AUTH_METHOD_CERTIFICATE;
        securIdType = SecurIdType.NO_CARD;
        secureId = false;
        break;
      case 2:
        type = AuthenticationMethod.AUTH_METHOD_SECURE_ID;
        securIdType = SecurIdType.ANY_CARD;
        secureId = true;
        break;
      case 3:
        type = AuthenticationMethod.AUTH_METHOD_USERNAME_ONLY;
        securIdType = SecurIdType.NO_CARD;
        secureId = false;
        break;
      case 4:
        type = AuthenticationMethod.AUTH_METHOD_SECURE_ID;
        securIdType = SecurIdType.PINPAD;
        secureId = true;
        break;
      case 5:
        type = AuthenticationMethod.AUTH_METHOD_SECURE_ID;
        securIdType = SecurIdType.KEYFOB;
        secureId = true;
        break;
      default:
        type =  AuthenticationMethod.AUTH_METHOD_PASSWORD;
        securIdType = SecurIdType.NO_CARD;
        secureId = false;
        break;
    }
    // The four-argument constructor sets NO_CARD, which matches the card type chosen for every
    // non-SecurID case, and all prompts start empty.
    return secureId ? new AuthSchemeInfo(type, securIdType, "", "", "") : new AuthSchemeInfo(type, "", "", "");
  }

  private static boolean matchStrings(final String s1, final String s2) {
    // Null-safe equality: two nulls match, but null and "" do not.
    return s1 != null ? s1.equals(s2) : s2 == null;
  }

  private static String normalizeString(final String s) {
    if (s == null)
      return null;
    // Case-insensitive, so "None" or "null" become "" and any other text passes unchanged.
    if (s.equalsIgnoreCase("NULL") || s.equalsIgnoreCase("NONE"))
      return "";
    else
      return s;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public boolean equals(final Object obj) {
    if (!(obj instanceof AuthSchemeInfo))
      return false;

    final AuthSchemeInfo other = (AuthSchemeInfo)obj;
    return type == other.type && secureIdType == other.secureIdType && matchStrings(customDisplayHeader, other.customDisplayHeader) &&
      matchStrings(customDisplayPassword, other.customDisplayPassword) && matchStrings(customDisplayUsername, other.customDisplayUsername);
  }

  @Override
  public int hashCode() {
    int hash = 17;
    hash = 31 * hash + type.hashCode();
    hash = 31 * hash + secureIdType.hashCode();

    // Null strings are skipped rather than hashed, which fits matchStrings treating two nulls as
    // equal.
    if (customDisplayHeader != null)
      hash = 31 * hash + customDisplayHeader.hashCode();

    if (customDisplayPassword != null)
      hash = 31 * hash + customDisplayPassword.hashCode();

    if (customDisplayUsername != null)
      hash = 31 * hash + customDisplayUsername.hashCode();

    return hash;
  }

  /**
   * Looser than equals because it ignores the three prompt strings.
   */
  public boolean isEqual(final AuthSchemeInfo other) {
    return type == other.type && secureIdType == other.secureIdType;
  }

  public String toAuthString() {
    // PASSWORD, SMS and SECURE_ID give "p" and CERTIFICATE gives "c"; every other type returns
    // null, unlike AuthenticationMethod.toAuth, which maps SMS to "r" and defaults to "p".
    switch(type) {
      case AUTH_METHOD_PASSWORD:
      case AUTH_METHOD_SMS:
      case AUTH_METHOD_SECURE_ID:
        return "p";
      case AUTH_METHOD_CERTIFICATE:
        return "c";
    }

    return null;
  }

  /**
   * Paired with fromOldAuthenticationId: PINPAD gives 4 and reads back as PINPAD, while
   * SOFTWARE_TOKEN shares 2 with ANY_CARD and reads back as ANY_CARD.
   */
  public int toId() {
    switch(type) {
      case AUTH_METHOD_PASSWORD:
        return 0;
      case AUTH_METHOD_CERTIFICATE:
        return 1;
      case AUTH_METHOD_SECURE_ID:
        switch (secureIdType) {
          case ANY_CARD:
          case SOFTWARE_TOKEN:
            return 2;
          case PINPAD:
            return 4;
          case KEYFOB:
            return 5;
          default:
            return 3;
        }
      case AUTH_METHOD_SMS:
      case AUTH_METHOD_USERNAME_ONLY:
        // Legacy id 3 is the user-only method; fromOldAuthenticationId reads it back as
        // username only.
        return 3;
    }

    // Types with no case above, such as AUTH_METHOD_UNKNOWN, map to 0, the legacy password id.
    return 0;
  }

  public JSONObject toJSONObject() throws JSONException {
    final JSONObject obj = new JSONObject();

    obj.put("authMethodType", type.name());
    // Same rule as fromJSONObject: the card type is present only for SecurID.
    if (type == AuthenticationMethod.AUTH_METHOD_SECURE_ID)
      obj.put("secureIdType", secureIdType.name());
    obj.put("customDisplayHeader", customDisplayHeader);
    obj.put("customDisplayUserName", customDisplayUsername);
    obj.put("customDisplayPassword", customDisplayPassword);

    return obj;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();

    sb.append("Factor: ");
    sb.append(type.name());

    if (type == AuthenticationMethod.AUTH_METHOD_SECURE_ID) {
      sb.append(" - ");
      sb.append(secureIdType.name());
    }

    if (!TextUtils.isEmpty(customDisplayHeader)) {
      sb.append(", Header: ");
      sb.append(customDisplayHeader);
    }

    if (!TextUtils.isEmpty(customDisplayUsername)) {
      sb.append(", Username prompt: ");
      sb.append(customDisplayUsername);
    }

    if (!TextUtils.isEmpty(customDisplayPassword)) {
      sb.append(", Password prompt: ");
      sb.append(customDisplayPassword);
    }

    return sb.toString();
  }

  @Override
  public void writeToParcel(final Parcel parcel, final int flags) {
    // The field order must match createFromParcel exactly, including the card type string that is
    // written only for SecurID.
    parcel.writeString(type.name());
    if (type == AuthenticationMethod.AUTH_METHOD_SECURE_ID)
      parcel.writeString(secureIdType.name());
    parcel.writeString(customDisplayHeader);
    parcel.writeString(customDisplayUsername);
    parcel.writeString(customDisplayPassword);
  }

  public final static Parcelable.Creator<AuthSchemeInfo> CREATOR = new Parcelable.Creator<AuthSchemeInfo>() {

    @Override
    public AuthSchemeInfo createFromParcel(final Parcel source) {
      try {
        final AuthenticationMethod otherType = AuthenticationMethod.valueOf(source.readString());
        final SecurIdType securIdType = otherType == AuthenticationMethod.AUTH_METHOD_SECURE_ID ? SecurIdType.valueOf(source.readString()) : SecurIdType.NO_CARD;

        return new AuthSchemeInfo(otherType, securIdType, source.readString(), source.readString(), source.readString());
      } catch (final IllegalArgumentException e) {
        // An unknown enum name yields a null element instead of an exception.
        return null;
      }
    }

    @Override
    public AuthSchemeInfo[] newArray(final int size) {
      return new AuthSchemeInfo[size];
    }
  };
}
