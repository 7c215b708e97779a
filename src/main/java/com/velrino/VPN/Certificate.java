/*
 * Holds the text details of one certificate, filled by native code from a file name or byte
 * buffer, or in Java from the first certificate of an Android KeyChain chain. Each constructor
 * throws when loading fails, and derives user from the subject by splitting on commas. The static
 * getNotAfter and getNotBefore read validity times back from a string map, accepting milliseconds
 * or formatted date text. recode is a native operation on a certificate file given its current and
 * new password.
 */
package com.velrino.VPN;

import android.content.Context;
import android.security.KeyChain;

import com.velrino.VPN.Logging.L;

import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import unnamed.StringHelpers;
import unnamed.ThrowHelper;

public class Certificate
{
    public String subject = null;
    public String user    = null;
    public String issuer = null;
    public String not_before = null;
    public String not_after = null;
    public String serial_number = null;
    public String file_name = null;

    public Certificate(String fileName, char[] password)
    {
        int res = init(fileName, password);
        if(res!=0)
        {
            // Any non-zero code from the native loader is an error, and its value goes into the
            // message.
            throw new RuntimeException("failed to load certificate details from file (error code=" + res + ")");
        }
        else
        {
            if(subject != null)
                user = Utils.parseCertUser(subject, ",");

            // Only this constructor records file_name.
            file_name = fileName;
        }
    }

    public Certificate(Context context, String alias)
    {
        X509Certificate[] chain;
        try
        {
            chain = KeyChain.getCertificateChain(context, alias);
        }
        catch (Throwable t)
        {
            // rethrow the KeyChain exception unchanged
            throw sneakyThrow(t);
        }
        if (chain == null)
        {
            ThrowHelper.throwIllegalStateMessage("failed to get certificate from KeyChain");
            // throw null ends the path for the compiler; should the helper return, a
            // NullPointerException is thrown instead.
            throw null;
        }
        // Index 0 is the end-entity certificate of the chain.
        X509Certificate c = chain[0];

        issuer =  c.getIssuerX500Principal().getName();
        // A leading "O=" is dropped, e.g. "O=Example" becomes "Example"; other issuer names stay
        // as the full distinguished name.
        if(issuer.startsWith("O="))
            issuer = issuer.substring(2);

        // Times are kept as milliseconds since the epoch in decimal text, the form getNotAfter
        // tries first.
        not_after = Long.toString(c.getNotAfter().getTime());
        not_before = Long.toString(c.getNotBefore().getTime());
        subject = c.getSubjectX500Principal().getName();

        // Serial number in hexadecimal, e.g. 255 becomes "ff".
        serial_number = (c.getSerialNumber()).toString(16);

        if(subject != null)
            user = Utils.parseCertUser(subject, ",");
    }

    public Certificate(byte[] buffer, char[] password)
    {
        int res = initFromBuffer(buffer, password);
        // Only negative codes fail, so zero and positive results are accepted; file_name stays
        // null.
        if(res < 0)
        {
            ThrowHelper.throwIllegalStateMessage(StringHelpers.concatInt("failed to create object, error = ", res));
            throw null;
        }

        if(subject != null)
            user = Utils.parseCertUser(subject, ",");
    }

    private native int initFromBuffer(byte[] buffer, char[] password);

    private native int init(String fileName, char[] password);

    public static Date getNotAfter(Map<String, String> certInfo)
    {
        // Parsing order is milliseconds, then the date pattern with Locale.ROOT, then with
        // Locale.ENGLISH; null when the key is missing or both patterns fail. For example "1000"
        // gives the Date 1000 ms after the epoch.
        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy HH:mm:ss z", Locale.ROOT);
        try
        {
            String timeStamp = certInfo.get("not_after");
            if(timeStamp == null)
                return null;

            try
            {
                return new Date(Long.parseLong(timeStamp));
            }
            catch(NumberFormatException e)
            {
                L.warning("In getNotAfter(): unexpected timestamp format in certificate details. " +
                        "NOT_AFTER="+ certInfo.get("not_after"), null);

                    try
                    {
                        return dateFormat.parse(timeStamp);
                    }
                    catch(ParseException p)
                    {
                        dateFormat = new SimpleDateFormat("d MMM yyyy HH:mm:ss z", Locale.ENGLISH);
                        return dateFormat.parse(timeStamp);
                    }
            }
        }
        catch (ParseException e)
        {
           // A failed ENGLISH retry lands here and yields null.
           L.warning("In getNotAfter(): failed to parse timestamp.",e);
        }
        return null;
    }

    public static Date getNotBefore(Map<String, String> certInfo)
    {
        // Same rules as getNotAfter, for the not_before key.
        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy HH:mm:ss z", Locale.ROOT);
        try
        {
            String timeStamp = certInfo.get("not_before");
            if(timeStamp == null)
                return null;


            try
            {
                return new Date(Long.parseLong(timeStamp));
            }
            catch(NumberFormatException e)
            {
                L.warning("In getNotBefore(): unexpected timestamp format in certificate details. " +
                        "NOT_BEFORE="+ certInfo.get("not_before"), null);

                try
                {
                    return dateFormat.parse(timeStamp);
                }
                catch(ParseException p)
                {
                    dateFormat = new SimpleDateFormat("d MMM yyyy HH:mm:ss z", Locale.ENGLISH);
                    return dateFormat.parse(timeStamp);
                }
            }
        }
        catch (ParseException e)
        {
            L.warning("In getNotBefore(): failed to parse timestamp.",e);
        }
        return null;
    }

    public static native int recode(String fileName, char[] currrentPass, char[] newPass);

    /**
     * The unchecked cast to the inferred T lets a checked Throwable escape; at the call site T is
     * RuntimeException, and since the method never returns, callers write throw sneakyThrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
