/*
 * Uploads one analytics event as a zip file inside a multipart POST. send logs the event JSON on
 * the caller's thread, then queues the upload with ExecUtils.runAsync. There, postEvent builds
 * Metadata, zips metadata.json and event.json in memory through buildZip and addZipEntry, and
 * writes the multipart body. postEvent treats HTTP 200 as the only success. sendEventOrLog turns a
 * false result into a warning log, so send returns nothing and the caller never learns the
 * outcome.
 */
package com.velrino.VPN.analytics;

import android.content.Context;

import androidx.annotation.NonNull;

import com.velrino.VPN.Logging.L;
import com.velrino.VPN.utils.ExecUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;

public class AnalyticsSender
{
    private static final String ANALYTICS_POST_URL = "https://uploads.example/api/upload_logs";
    private static final String LOG_NAME = "capsule_vpn_analytics";

    /**
     * Copies the input in chunks of up to 4096 bytes until read returns -1. Neither stream is
     * closed here, so the caller keeps ownership of both.
     */
    static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[4096];
        int n = 0;
        while(-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
        }
    }

    private static void sendEventOrLog(Context context, AnalyticsEvent event)
    {
        boolean success = postEvent(context, event);
        if (!success)
        {
            L.warn("AnalyticsSender::sendEvent(): failed to send event");
        }
    }

    /**
     * Send an analytics event to server
     * @param context context
     * @param event AnalyticsEvent
     */
    public static void send
    (
            @NonNull Context context,
            @NonNull AnalyticsEvent event
    )
    {
        // This serialization only feeds the log line. A JSONException here is logged and the
        // upload is still queued. postEvent then serializes again and returns false if that
        // attempt also fails.
        try
        {
            String eventJson = event.toJson().toString();
            L.info("AnalyticsSender::sendEvent(): " + eventJson);
        } catch (JSONException jsonException)
        {
            L.error("AnalyticsSender::sendEvent(): failed to serialize event", jsonException);
        }

        // We do actual async HTTP request sending
        ExecUtils.runAsync(() -> sendEventOrLog(context, event));
    }

    private static boolean postEvent
    (
        @NonNull Context context,
        @NonNull AnalyticsEvent event
    )
    {
        try
        {
            String eventJson = event.toJson().toString();

            // The tag is "analytics", the label is LOG_NAME, the timestamp is -1 and there is no
            // developer message. Its generated filename names the zip part of the body.
            Metadata metadata = new Metadata(context, "analytics", LOG_NAME, -1, null);
            String metadataJson = metadata.toJson().toString();

            URL postUrl = new URL(ANALYTICS_POST_URL);
            final HttpURLConnection urlConnection = (HttpURLConnection)postUrl.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Host", "uploads.example");

            // The same boundary is declared in the Content-Type header and written as the opening
            // and closing delimiters below. All three must match for the server to split the
            // parts.
            final String boundary = "---------------------------14737809831466499882746641449";
            final String multiPartContentType = String.format("multipart/form-data; boundary=%s", boundary);
            urlConnection.setRequestProperty("Content-Type", multiPartContentType);

            final String fileContentDisposition = String.format("Content-Disposition: form-data; name=\"zipFile\"; filename=\"%s\"\r\n", metadata.filename);
            final ByteArrayOutputStream zipOutputStream = buildZip(metadataJson, eventJson);
            final byte[] zipBytes = zipOutputStream.toByteArray();

            // getOutputStream commits the request, so every header must already be set. The body
            // is the opening boundary, the part headers, a blank line, the raw zip bytes, a CRLF
            // and then the closing boundary with its trailing "--".
            OutputStream outputStream = urlConnection.getOutputStream();
            outputStream.write(("--" + boundary + "\r\n" + fileContentDisposition +"Content-Type: application/gzip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            outputStream.write(zipBytes);
            outputStream.write(("\r\n" + "--" + boundary + "--" + "\r\n").getBytes(StandardCharsets.UTF_8));
            outputStream.flush();
            outputStream.close();

            // getResponseCode waits for the server's reply. Any code other than 200 counts as
            // failure, including other 2xx codes such as 204.
            int responseCode = urlConnection.getResponseCode();
            L.info("AnalyticsSender::sendEventImpl(): got response code = " + responseCode);
            if (responseCode != 200)
            {
                return false;
            }

        } catch (IOException | JSONException exc) {
            // Network and JSON errors are printed, not rethrown, and reported only through the
            // false result.
            exc.printStackTrace();
            return false;
        }
        return true;
    }

    private static InputStream stringInputStream(String content){
        // Uses the platform default charset, which is UTF-8 on Android, matching the UTF-8 used
        // for the multipart headers.
        return encodedStringStream(content, Charset.defaultCharset());
    }

    private static InputStream encodedStringStream(String content, Charset charset){
        return new ByteArrayInputStream(content.getBytes(charset));
    }

    private static void addZipEntry
            (
                    @NonNull String entryName,
                    @NonNull InputStream contents,
                    @NonNull ZipOutputStream zipStream
            ) throws IOException
    {
        ZipEntry zipEntry = new ZipEntry(entryName);
        // putNextEntry starts a new entry and closeEntry ends its compressed data, so the next
        // entry can begin cleanly.
        zipStream.putNextEntry(zipEntry);
        copyStream(contents, zipStream);
        zipStream.closeEntry();
    }

    private static ByteArrayOutputStream buildZip
            (
                    @NonNull String metadataJson,
                    @NonNull String eventJson
            )
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try
        {
            ZipOutputStream zipStream = new ZipOutputStream(out);

            addZipEntry("metadata.json", stringInputStream(metadataJson), zipStream);
            addZipEntry("event.json", stringInputStream(eventJson), zipStream);

            // finish writes the zip central directory without closing out. Without it, zip readers
            // would reject the bytes.
            zipStream.finish();
        } catch (IOException ioException)
        {
            ioException.printStackTrace();
        }

        return out;
    }
}
