/*
 * Checks certificate passwords held as char arrays against a policy map of string values:
 * "cert_pass_min_len", "cert_pass_alphanum", "cert_pass_min_complex" and, in meetsPolicy,
 * "cert_pass_req". checkPassword inspects the characters itself, while meetsPolicy compares a
 * PasswordCharacteristics built beforehand. wipe and concatChars work on char arrays, which can be
 * overwritten in place.
 */
package com.velrino.VPN.utils;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Arrays;
import java.util.Map;

public abstract class PasswordUtils {
    public static boolean meetsPolicy(PasswordCharacteristics c, Map policy) {
        if (c != null) {
            // Integer.decode accepts decimal, 0x hex and leading-zero octal text, so "010" means
            // 8; a missing key makes it throw.
            return c.minLength >= Integer.decode((String)policy.get("cert_pass_min_len")) &&
                   (!Boolean.parseBoolean( (String) policy.get("cert_pass_alphanum")) || (c.hasLetter && c.hasDigit)) &&
                   c.specialCount >= Integer.decode((String)policy.get("cert_pass_min_complex"));
        } else {
            // Without characteristics the policy is met only when no password is required; a
            // missing "cert_pass_req" parses as false and counts as not required.
            return !Boolean.parseBoolean((String)policy.get("cert_pass_req"));
        }
    }

    public static boolean checkPassword(char[] p, Map policy) {
        int minLength = Integer.decode((String) policy.get("cert_pass_min_len"));
        boolean alphaNum = Boolean.parseBoolean((String) policy.get("cert_pass_alphanum"));
        int specialCharactersCount = Integer.decode((String) policy.get("cert_pass_min_complex"));

        // Length is counted in chars, not code points.
        if (p.length < minLength) {
            return false;
        }

        CharsetEncoder ce = Charset.forName("US-ASCII").newEncoder();

        boolean hasLetter = false,
                hasDigit = false;
        int specials = 0;

        char c;
        int len = p.length;
        for (int i = 0; i < len; ++i) {
            c = p[i];

            // Any non-ASCII char rejects the whole password.
            if (!ce.canEncode(c)) {
                return false;
            }

            if (c >= 'A' && c <= 'Z') {
                hasLetter = true;
            } else if (c >= 'a' && c <= 'z') {
                hasLetter = true;
            } else if (c >= '0' && c <= '9') {
                hasDigit = true;
            } else {
                // Every ASCII char that is not a letter or digit, including space and control
                // chars, counts as special; for example "ab1!?" has a letter, a digit and 2
                // specials.
                ++specials;
            }
        }

        if (alphaNum) {
            if (!(hasLetter && hasDigit)) {
                return false;
            }
        }
        if (specials < specialCharactersCount) {
            return false;
        }

        return true;
    }

    public static void wipe(char[] p) {
        if (p != null) {
            // Overwrites in place with NUL chars; the array keeps its length.
            Arrays.fill(p, '\0');
        }
    }

    // Joins char arrays and the text of any other objects into one char array
    public static char[] concatChars(Object... args) {
        // Two passes: the first sums lengths to size the result exactly, the second copies. Other
        // objects go through toString in both passes, so it must give the same length each time,
        // and a null argument throws.
        int len = 0;
        for (Object arg : args) {
            if (arg instanceof char[]) {
                len += ((char[]) arg).length;
            } else {
                if (!(arg instanceof CharSequence)) {
                    arg = arg.toString();
                }
                len += ((CharSequence) arg).length();
            }
        }

        char[] r = new char[len];
        int pos = 0;
        for (Object arg : args) {
            if (arg instanceof char[]) {
                char[] s = (char[]) arg;
                int l = s.length;
                System.arraycopy(s, 0, r, pos, l);
                pos += l;
            } else {
                if (!(arg instanceof CharSequence)) {
                    arg = arg.toString();
                }
                CharSequence s = (CharSequence) arg;
                for (int i = 0; i < s.length(); ++i) {
                    r[pos++] = s.charAt(i);
                }
            }
        }
        return r;
    }


    public final static class PasswordCharacteristics {
        public int minLength;
        public int specialCount;
        public boolean hasLetter;
        public boolean hasDigit;
    }
}
