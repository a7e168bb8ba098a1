package bramerel.minepay.gui;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import bramerel.minepay.MinePay;

/**
 * Plain GET requests, used by UpdateChecker for the release feed. Uses HttpURLConnection.
 */
public final class HttpClient {

    /**
     * Returns the body of a GET as text, or null when the request fails or the status is not 2xx.
     * Blocks the calling thread, so callers run it off the main thread.
     */
    public static String get(String url) {
        try {
            // A malformed URL fails here and is caught below, giving null like any other failure.
            HttpURLConnection conn = (HttpURLConnection) new URI(url).toURL().openConnection();
            conn.setRequestMethod("GET");
            // Same 10 second limits as ApiClient, so a stalled server cannot hold the thread.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent",
                    "MinePay/" + MinePay.getInstance().getDescription().getVersion());

            int responseCode = conn.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                DebugLog.debugf("GET %s returned %d", url, responseCode);
                return null;
            }

            StringBuilder response = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line gets a trailing "\n", the last one included, so line endings come
                    // back as "\n" whatever the server sent.
                    response.append(line).append("\n");
                }
            }
            return response.toString();
        } catch (Exception e) {
            DebugLog.debugf("GET request failed for %s: %s", url, e.getMessage());
            return null;
        }
    }
}
