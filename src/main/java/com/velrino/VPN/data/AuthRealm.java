/*
 * Describes one authentication realm as an id, a display name, a secondary hash, a visibility flag
 * and an ordered array of AuthSchemeInfo factors. The realm converts to and from JSON and Parcel;
 * fromJSONObject/toJSONObject and createFromParcel/writeToParcel are pairs that must keep the same
 * keys and field order. Equality uses id, showRealm and the factors, while hashing uses only id.
 * canAutoConnect and hasCertificate decide by looking at the factor types.
 */
package com.velrino.VPN.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthRealm implements Parcelable {

  public static final String STANDARD = "vpn";

  public final String id;
  public final String displayName;
  public final AuthSchemeInfo[] authSchemes;
  public final String secondaryRealmHash;
  public final boolean showRealm;

  public AuthRealm(final String id, final String displayName,
                   final String secondaryRealmHash,
                   final boolean showRealm,
                   final AuthSchemeInfo[] authSchemes) {
    this.id = id;
    this.displayName = displayName;
    this.authSchemes = authSchemes;
    this.secondaryRealmHash = secondaryRealmHash;
    this.showRealm = showRealm;
  }

  /**
   * Compares the factors pairwise in order, so the same factors in a different order are unequal;
   * AuthSchemeInfo.equals decides each pair.
   */
  private boolean factorsEqual(final AuthSchemeInfo[] factors1, final AuthSchemeInfo[] factors2) {
    if (factors1.length != factors2.length)
      return false;

    for (int i = 0; i < factors1.length; i++)
      if (!factors1[i].equals(factors2[i]))
        return false;

    return true;
  }

  public static AuthRealm fromJSONObject(final JSONObject object) throws JSONException {
    // getJSONArray and getString throw JSONException for a missing key, which aborts the whole
    // realm; only showRealm is optional and defaults to true.
    final JSONArray factorsJ = object.getJSONArray("authSchemesInfo");
    final AuthSchemeInfo[] factors = new AuthSchemeInfo[factorsJ.length()];

    for (int i = 0; i < factorsJ.length(); i++)
      factors[i] = AuthSchemeInfo.fromJSONObject(factorsJ.getJSONObject(i));

    return new AuthRealm(
      object.getString("name"),
      object.getString("displayName"),
      object.getString("secondaryRealmHash"),
      object.optBoolean("showRealm", true),
      factors);
  }

  /**
   * True only when every factor is a certificate: [CERTIFICATE] gives true, [CERTIFICATE,
   * PASSWORD] gives false, and a null or empty array gives false.
   */
  public boolean canAutoConnect() {
    if (authSchemes == null || authSchemes.length == 0)
      return false;

    for (final AuthSchemeInfo info : authSchemes)
      if (info.type != AuthenticationMethod.AUTH_METHOD_CERTIFICATE)
        return false;

    return true;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public boolean equals(final Object obj) {
    if (!(obj instanceof AuthRealm))
      return false;

    final AuthRealm other = (AuthRealm)obj;

    // displayName and secondaryRealmHash are not compared, so two realms that differ only in those
    // are equal.
    return id.equals(other.id) && showRealm == other.showRealm && factorsEqual(authSchemes, other.authSchemes);
  }

  public boolean hasCertificate() {
    // Looks at the first factor only, so [CERTIFICATE, PASSWORD] gives true here but false from
    // canAutoConnect.
    return authSchemes != null && authSchemes.length != 0 && authSchemes[0].type == AuthenticationMethod.AUTH_METHOD_CERTIFICATE;
  }

  @Override
  public int hashCode() {
    // From the id alone, which equal realms share.
    return id.hashCode();
  }

  public JSONObject toJSONObject() throws JSONException {
    final JSONObject object = new JSONObject();

    // The id is written under "name", the key fromJSONObject reads it from.
    object.put("name", id);
    object.put("displayName", displayName);
    object.put("secondaryRealmHash", secondaryRealmHash);
    object.put("showRealm", showRealm);

    final JSONArray authFactorsArray = new JSONArray();

    for (final AuthSchemeInfo info : authSchemes)
      authFactorsArray.put(info.toJSONObject());

    object.put("authSchemesInfo", authFactorsArray);

    return object;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();

    sb.append("AuthRealm: id=");
    sb.append(id);
    sb.append(", name=");
    sb.append(displayName);
    sb.append(", show=");
    sb.append(showRealm ? "true" : "false");
    sb.append(", hash=");
    sb.append(secondaryRealmHash);
    sb.append('\n');

    sb.append("Factors:\n");

    for (final AuthSchemeInfo info : authSchemes) {
      sb.append("    ");
      sb.append(info.toString());
      sb.append('\n');
    }

    return sb.toString();
  }

  @Override
  public void writeToParcel(final Parcel parcel, final int flags) {
    parcel.writeString(id);
    parcel.writeString(displayName);
    parcel.writeString(secondaryRealmHash);
    parcel.writeByte((byte)(showRealm ? 1 : 0));
    // The explicit count lets createFromParcel size the array before readTypedArray fills it; the
    // write order here must match the read order there.
    parcel.writeInt(authSchemes.length);
    parcel.writeTypedArray(authSchemes, flags);
  }

  public static final Parcelable.Creator<AuthRealm> CREATOR = new Parcelable.Creator<AuthRealm>() {

    @Override
    public AuthRealm createFromParcel(final Parcel source) {
      final String id = source.readString();
      final String name = source.readString();
      final String hash = source.readString();
      // Any byte other than 1 reads as false, which matches the 1/0 written by writeToParcel.
      final boolean showRealm = source.readByte() == 1;
      final AuthSchemeInfo[] factors = new AuthSchemeInfo[source.readInt()];
      source.readTypedArray(factors, AuthSchemeInfo.CREATOR);
      return new AuthRealm(id, name, hash, showRealm, factors);
    }

    @Override
    public AuthRealm[] newArray(final int size) {
      return new AuthRealm[size];
    }
  };
}
