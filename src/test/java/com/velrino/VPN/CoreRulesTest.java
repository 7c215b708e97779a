package com.velrino.VPN;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.velrino.VPN.SiteCreation.ConfigurationResult;
import com.velrino.VPN.SiteCreation.RestrictionHandler;
import com.velrino.VPN.data.AuthRealm;
import com.velrino.VPN.data.AuthenticationMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/** Rules that the jobs rest on: certificate passwords, stored realms, managed configuration. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    @Test
    public void passwordDerivationDependsOnSeedAndSalt() {
        UUID device = UUID.randomUUID();
        byte[] salt = new byte[12];
        char[] first = Color.derivePassword(device, salt, true);
        assertFalse("the salt is filled", Arrays.equals(new byte[12], salt));
        assertArrayEquals(first, Color.derivePassword(device, salt.clone(), false));

        byte[] other = salt.clone();
        other[0]++;
        assertFalse(Arrays.equals(first, Color.derivePassword(device, other, false)));
        assertFalse(Arrays.equals(first, Color.derivePassword(UUID.randomUUID(), salt, false)));
    }

    @Test
    public void realmsSurviveTheirJsonForm() {
        String json = "[{\"name\":\"vpn_certificate\",\"displayName\":\"Certificate\",\"secondaryRealmHash\":\"h1\","
                + "\"authSchemesInfo\":[{\"authMethodType\":\"AUTH_METHOD_CERTIFICATE\"},"
                + "{\"authMethodType\":\"AUTH_METHOD_SECURE_ID\",\"secureIdType\":\"KEYFOB\"}]}]";
        ArrayList realms = com.velrino.VPN.data.Utils.parseRealms(json);
        ArrayList again = com.velrino.VPN.data.Utils.parseRealms(com.velrino.VPN.data.Utils.realmsToJson(realms));
        assertEquals(realms, again);
        AuthRealm realm = (AuthRealm) again.get(0);
        assertEquals(AuthenticationMethod.AUTH_METHOD_SECURE_ID, realm.authSchemes[1].type);
        assertNull("an empty list is no realms", com.velrino.VPN.data.Utils.parseRealms("[]"));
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
        ConfigurationResult result = RestrictionHandler.getSiteConfigurationFromBundle(restrictions);
        assertEquals("HQ", result.name);
        assertEquals("gw.example.com", result.uri.getQueryParameter("host"));
        assertEquals("4433", result.uri.getQueryParameter("port"));
        assertEquals("yes", result.uri.getQueryParameter("remoteActions"));
        assertEquals("no", result.uri.getQueryParameter("wifiOnly"));
        assertTrue(result.alwaysOn);
        assertEquals("hq-key", result.certificateAlias);

        restrictions.remove("name");
        assertNull(RestrictionHandler.getSiteConfigurationFromBundle(restrictions));
    }
}
