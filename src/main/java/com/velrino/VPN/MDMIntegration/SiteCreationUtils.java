package com.velrino.VPN.MDMIntegration;

import com.velrino.VPN.CCCWrapper;
import com.velrino.VPN.ParseAPIResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;

public abstract class SiteCreationUtils {

    public final static Pattern HEX_PATTERN;

    static {
        int defaultValue = Utils.DEFAULT_VALUE;
        ArrayList<String> validParams = new ArrayList<>(16);
        Collections.addAll(validParams, ParseAPIResource.validParams);
        for (int i = 0; i < validParams.size(); i++) {
            validParams.set(i, validParams.get(i).toLowerCase());
        }
        // Case-insensitive. It matches either a single run of hex digits, or two-digit groups
        // separated by whitespace. Each may have an optional 0x prefix.
        HEX_PATTERN =
            Pattern.compile("(?:0x)?[0-9a-f]+|(?:(?:0x)?[0-9a-f]{2}\\s)*(?:0x)?[0-9a-f]{2}", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    /**
     * The key must be non-null. Returns null when the key is too short: fewer than 16
     * space-separated parts, or fewer than 32 characters with no spaces (after any 0x prefix).
     */
    public static String encodeKey(String key) {
        StringBuilder encoded = new StringBuilder();
        if (key.contains(" ")) {
            // Splits on single spaces, so a double space makes an empty part.
            String[] parts = key.split(" ");
            if (parts.length < 16) {
                return null;
            }
            // Each part may carry its own 0x prefix, as the pattern allows.
            for (int i = 0; i < parts.length; ++i) {
                if (parts[i].startsWith("0x") || parts[i].startsWith("0X")) {
                    parts[i] = parts[i].substring(2);
                }
            }
            StringBuilder regKey = new StringBuilder();
            // Only the first 16 parts are used. For example, "0xAB 0xCD …" becomes "ABCD…", 32
            // characters.
            for (int i = 0; i < 16; i++) {
                regKey.append(parts[i]);
            }
            String regKeyStr = CCCWrapper.btoe(regKey.toString());
            encoded.append(regKeyStr);
        } else {
            // An optional 0x prefix, as the pattern allows, is not key data.
            if (key.startsWith("0x") || key.startsWith("0X")) {
                key = key.substring(2);
            }
            if (key.length() < 32) {
                return null;
            }
            // Characters past the first 32 are ignored.
            encoded.append(CCCWrapper.btoe(key.substring(0, 32)));
        }

        return encoded.toString();
    }
}
