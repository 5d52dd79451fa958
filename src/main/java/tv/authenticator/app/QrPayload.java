/*
 * Accepts scanned text only when it is an otpauth TOTP setup URI, and returns it rebuilt from the
 * raw path and query. `validate` parses the text with `java.net.URI` and splits the raw query into
 * at most 20 pairs. It decodes each key and value, then checks `secret`, `algorithm`, `digits` and
 * `period`. Every failure, including parser exceptions, becomes the same
 * `IllegalArgumentException`.
 */
package tv.authenticator.app;

import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class QrPayload {
    private static String decode(String value) throws Exception {
        // Swapping "+" for "%2B" first makes URLDecoder keep a literal plus instead of turning it
        // into a space.
        return URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("Scan an authenticator setup QR code.");
    }

    static String validate(String payload) {
        // The length limit applies to the text before trimming.
        if (payload == null || payload.length() > 8192) throw invalid();
        payload = payload.trim();
        try {
            URI uri = new URI(payload);
            if (!"otpauth".equalsIgnoreCase(uri.getScheme()) || !"totp".equalsIgnoreCase(uri.getHost())
                    || uri.getUserInfo() != null || uri.getPort() != -1 || uri.getFragment() != null) throw invalid();
            String rawQuery = uri.getRawQuery();
            if (rawQuery == null || rawQuery.length() > 4096) throw invalid();
            // The -1 keeps trailing empty pieces, so "a=1&" gives two elements toward the limit of
            // 20; empty ones are then skipped.
            String[] rawPairs = rawQuery.split("&", -1);
            if (rawPairs.length > 20) throw invalid();
            Map<String, String> parameters = new HashMap<>();
            for (String rawPair : rawPairs) {
                if (rawPair.isEmpty()) continue;
                String[] keyValue = rawPair.split("=", 2);
                String key = decode(keyValue[0]).toLowerCase(Locale.ROOT);
                String value = keyValue.length == 2 ? decode(keyValue[1]) : "";
                // Keys are lowercased before the duplicate check, so "Secret" and "secret"
                // together are rejected.
                if (!key.matches("[a-z0-9_.-]{1,64}") || value.length() > 2048 || parameters.containsKey(key)) throw invalid();
                parameters.put(key, value);
            }
            String secret = parameters.get("secret");
            // Whitespace and hyphens are dropped and case is ignored before the Base32 check, so
            // "abcd efgh-ijkl" becomes "ABCDEFGHIJKL" and passes with 12 characters.
            if (secret == null || !secret.replaceAll("[\\s-]", "").toUpperCase(Locale.ROOT).matches("[A-Z2-7]{10,1024}={0,6}")) throw invalid();
            String algorithm = parameters.get("algorithm");
            if (algorithm != null && !algorithm.toUpperCase(Locale.ROOT).matches("SHA(1|256|512)")) throw invalid();
            String digits = parameters.get("digits");
            if (digits != null && !digits.matches("[68]")) throw invalid();
            String period = parameters.get("period");
            // Allows one to three digits within 15..120, so "030" is read as 30 and accepted.
            if (period != null && (!period.matches("[0-9]{1,3}") || Integer.parseInt(period) < 15 || Integer.parseInt(period) > 120)) throw invalid();
            String path = uri.getRawPath() == null ? "" : uri.getRawPath();
            // The scheme and host are rewritten in lowercase, while the path and query are
            // returned exactly as received.
            return "otpauth://totp" + path + "?" + rawQuery;
        } catch (Exception error) {
            throw invalid();
        }
    }
}
