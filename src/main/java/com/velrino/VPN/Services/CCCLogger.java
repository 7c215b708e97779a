/*
 * Reads a character stream as UTF-8 until it ends, splitting it on newlines and sending each
 * non-empty line to the L logger at a level picked by its first character. Reading runs in the
 * calling thread until end of stream. An IOException stops reading and is logged as an error.
 */
package com.velrino.VPN.Services;

import com.velrino.VPN.Logging.L;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public abstract class CCCLogger {
    public static void logStream(InputStream stream) {
        // Holds the current line's characters and is cleared after each line is logged.
        StringBuilder line = new StringBuilder();
        int c;
        try {
            InputStreamReader streamReader = new InputStreamReader(stream, StandardCharsets.UTF_8);
            do {
                c = streamReader.read();
                // A final line with no trailing newline is logged as it is.
                if (c < 0) {
                    L.debug("EOF on log stream");
                    if (line.length() > 0) {
                        L.info(line.toString());
                    }
                    break;
                }
                if (c == '\n') {
                    // Blank lines, such as the second of two newlines in a row, are skipped.
                    if (line.length() == 0) {
                        continue;
                    }
                    // The first character of each line selects the log level
                    switch (line.charAt(0)) {
                        case 'V':
                            L.verbose(line.toString());
                            break;
                        case 'D':
                            L.debug(line.toString());
                            break;
                        // Only an uppercase V or D changes the level, so "Ready" is logged as
                        // info.
                        default:
                            L.info(line.toString());
                            break;
                    }
                    line.setLength(0);
                    continue;
                }
                // Carriage returns are kept, so CRLF input leaves a trailing '\r' on each logged
                // line.
                line.append((char) c);
            } while (true);
        } catch (IOException e) {
            L.error("Debug IO exception", e);
        }
    }
}
