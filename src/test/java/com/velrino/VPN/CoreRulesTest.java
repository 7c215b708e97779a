/*
 * Checks rules that hold without driving any screen. It covers certificate passwords derived from
 * a device UUID and a salt, realm lists sent through JSON and back, site links built from query
 * strings, and managed-configuration restrictions turned into a ConfigurationResult. Each test
 * builds its own inputs and compares outputs directly. The tests share no state and need no order
 * between them.
 */
package com.velrino.VPN;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.RestrictionEntry;
import android.net.Uri;
import android.os.Bundle;

import com.velrino.VPN.MDMIntegration.SiteCreationUtils;

import com.velrino.VPN.SiteCreation.ConfigurationResult;
import com.velrino.VPN.SiteCreation.RestrictionHandler;
import com.velrino.VPN.data.AuthRealm;
import com.velrino.VPN.data.AuthSchemeInfo;
import com.velrino.VPN.data.AuthenticationMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/** Rules that the jobs rest on: certificate passwords, stored realms, site links, managed configuration. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    @Test
    public void passwordDerivationDependsOnSeedAndSalt() {
        // The salt starts as twelve zero bytes. The first call passes true and the next assertion
        // proves that this fills the salt in place, so every later call with false reuses that
        // same filled salt.
        UUID device = UUID.randomUUID();
        byte[] salt = new byte[12];
        char[] first = PasswordDerivation.derivePassword(device, salt, true);
        assertFalse("the salt is filled", Arrays.equals(new byte[12], salt));
        // A clone of the salt with false must give the same characters, so the password depends on
        // the salt's contents and the device, not on which array is passed.
        assertArrayEquals(first, PasswordDerivation.derivePassword(device, salt.clone(), false));

        byte[] other = salt.clone();
        // Raising one byte of the salt, and separately swapping the device UUID, must each change
        // the password.
        other[0]++;
        assertFalse(Arrays.equals(first, PasswordDerivation.derivePassword(device, other, false)));
        assertFalse(Arrays.equals(first, PasswordDerivation.derivePassword(UUID.randomUUID(), salt, false)));
    }

    @Test
    public void realmsSurviveTheirJsonForm() {
        // One realm with two schemes. The second is a SecureID scheme with a KEYFOB type, so the
        // round trip also covers the optional secureIdType field.
        String json = "[{\"name\":\"vpn_certificate\",\"displayName\":\"Certificate\",\"secondaryRealmHash\":\"h1\","
                + "\"authSchemesInfo\":[{\"authMethodType\":\"AUTH_METHOD_CERTIFICATE\"},"
                + "{\"authMethodType\":\"AUTH_METHOD_SECURE_ID\",\"secureIdType\":\"KEYFOB\"}]}]";
        ArrayList realms = com.velrino.VPN.data.Utils.parseRealms(json);
        // Parsing the reserialized list must give an equal list, so realmsToJson writes every
        // field that parseRealms reads.
        ArrayList again = com.velrino.VPN.data.Utils.parseRealms(com.velrino.VPN.data.Utils.realmsToJson(realms));
        assertEquals(realms, again);
        AuthRealm realm = (AuthRealm) again.get(0);
        assertEquals(AuthenticationMethod.AUTH_METHOD_SECURE_ID, realm.authSchemes[1].type);
        // Two equal realms from separate parses collapse to one entry in a HashSet, so equals and
        // hashCode agree.
        assertEquals("equal realms are one in a set", 1, new java.util.HashSet<Object>(Arrays.asList(realms.get(0), realm)).size());
        // An empty JSON array gives null rather than an empty list, so callers must check for
        // null.
        assertNull("an empty list is no realms", com.velrino.VPN.data.Utils.parseRealms("[]"));
        // Each old id from 0 to 5 maps to a scheme and back to the same id.
        for (int id = 0; id <= 5; id++) {
            assertEquals("legacy method " + id, id, AuthSchemeInfo.fromOldAuthenticationId(id).toId());
        }
    }

    @Test
    public void siteLinksKeepTheirValues() {
        String start = "https://intranet.example.com/start?a=1&b=2";
        // The host value comes back as the name parameter. The percent-encoded start URL, with its
        // own ? and &, is decoded whole rather than split into separate a and b parameters.
        Uri link = ParseAPIResource.parseToValidSiteUri("host=gw.example.com&url=" + Uri.encode(start));
        assertEquals(start, link.getQueryParameter("url"));
        assertEquals("gw.example.com", link.getQueryParameter("name"));

        String hex = "00112233445566778899aabbccddeeff";
        // A leading 0x is ignored, so the bare hex key and the prefixed one encode alike.
        assertEquals(SiteCreationUtils.encodeKey(hex), SiteCreationUtils.encodeKey("0x" + hex));
    }

    @Test
    public void restrictionsBecomeASiteLink() {
        Bundle restrictions = new Bundle();
        restrictions.putString("name", "HQ");
        restrictions.putString("host", "gw.example.com");
        restrictions.putInt("port", 4433);
        restrictions.putBoolean("remoteActions", true);
        restrictions.putBoolean("always_on", true);
        restrictions.putString("certificate_alias", "hq-key");
        // Typed bundle values become string query parameters: the int port becomes "4433", a true
        // boolean becomes "yes", and an absent wifiOnly becomes "no". The alwaysOn flag and the
        // certificate alias stay as fields of the result.
        ConfigurationResult result = RestrictionHandler.getSiteConfigurationFromBundle(restrictions);
        assertEquals("HQ", result.name);
        assertEquals("gw.example.com", result.uri.getQueryParameter("host"));
        assertEquals("4433", result.uri.getQueryParameter("port"));
        assertEquals("yes", result.uri.getQueryParameter("remoteActions"));
        assertEquals("no", result.uri.getQueryParameter("wifiOnly"));
        assertTrue(result.alwaysOn);
        assertEquals("hq-key", result.certificateAlias);

        restrictions.remove("name");
        // Without a name no configuration is built and null comes back.
        assertNull(RestrictionHandler.getSiteConfigurationFromBundle(restrictions));

        // Given as a list of entries, one with no value is left out.
        ArrayList<RestrictionEntry> entries = new ArrayList<>(Arrays.asList(new RestrictionEntry("name", "HQ"),
                new RestrictionEntry("host", "gw.example.com"), new RestrictionEntry(RestrictionEntry.TYPE_STRING, "user")));
        // The entries arrive as the intent's restrictions list. The third entry is built from a
        // type and key only, so it has no value, and it must not stop host from being read.
        ConfigurationResult listed = RestrictionHandler.getSiteConfiguration(RuntimeEnvironment.getApplication(),
                new Intent().putParcelableArrayListExtra(Intent.EXTRA_RESTRICTIONS_LIST, entries));
        assertEquals("gw.example.com", listed.uri.getQueryParameter("host"));
    }
}
