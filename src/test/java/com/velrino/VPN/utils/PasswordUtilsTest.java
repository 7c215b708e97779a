/*
 * Checks PasswordUtils.checkPassword against one policy map whose three keys carry their values as
 * strings. A six-character password with a letter, a digit and a symbol passes. One that is too
 * short, has no digit, has no symbol or has a non-ASCII character fails.
 */
package com.velrino.VPN.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** J19: the enroll password must meet the site's policy. */
public class PasswordUtilsTest {
    private static Map<String, String> policy(String minLength, String alphaNum, String minComplex) {
        Map<String, String> policy = new HashMap<>();
        policy.put("cert_pass_min_len", minLength);
        policy.put("cert_pass_alphanum", alphaNum);
        policy.put("cert_pass_min_complex", minComplex);
        return policy;
    }

    @Test
    public void policyRefusesWeakPasswordsAndAcceptsStrongOne() {
        Map<String, String> policy = policy("6", "true", "1");
        // Exactly six characters passes, so the minimum length is inclusive.
        assertTrue(PasswordUtils.checkPassword("abc12!".toCharArray(), policy));
        assertFalse("too short", PasswordUtils.checkPassword("a1!".toCharArray(), policy));
        assertFalse("no digit", PasswordUtils.checkPassword("abcdef!".toCharArray(), policy));
        assertFalse("no special", PasswordUtils.checkPassword("abc123".toCharArray(), policy));
        assertFalse("not ASCII", PasswordUtils.checkPassword("abc12!\u00e9".toCharArray(), policy));
    }
}
