/*
 * Sends JSON GET and POST requests to a backend whose base URL is read once from the
 * "minepay.api.url" system property, with a built-in default, and returns the outcome as a
 * CompletableFuture of ApiResponse. Each call runs on a background thread. It builds the URL,
 * opens a connection with timeouts, JSON headers, a version User-Agent and the server token, then
 * hands off to readResponse. readResponse writes any body, reads the status and text, and tries to
 * parse a JSON object. Every exception on this path becomes an ApiResponse with success false and
 * status 0 instead of a failed future.
 */
package bramerel.minepay.gui;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import bramerel.minepay.MinePay;

/**
 * API client for communicating with the backend server. Uses HttpURLConnection.
 */
public final class ApiClient {

    private static final Gson gson = new Gson();
    /**
     * Read only when the class is initialised, so setting the property later has no effect on
     * requests.
     */
    private static String apiBase = System.getProperty("minepay.api.url", "https://api.store-portal.example/api");

    /**
     * Make a GET request to the API
     */
    public static CompletableFuture<ApiResponse> fetchAsync(String endpoint) {
        // No executor is given, so the task runs on the common fork-join pool. Connect failures,
        // timeouts and bad URLs are all caught below and reported through the response, not the
        // future.
        return CompletableFuture.supplyAsync(() -> {
            try {
                String url = buildUrl(endpoint, new HashMap());
                HttpURLConnection conn = openConnection(url, "GET");
                // A null post body tells readResponse to write nothing, so a GET carries no body.
                return readResponse(conn, null);
            } catch (Exception e) {
                DebugLog.debugf("GET request failed for %s: %s", endpoint, e.getMessage());
                return new ApiResponse(false, 0, e.getMessage(), null);
            }
        });
    }

    /**
     * Make a POST request to the API
     */
    public static CompletableFuture<ApiResponse> postAsync(String endpoint, Object body) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                String url = buildUrl(endpoint, new HashMap());
                HttpURLConnection conn = openConnection(url, "POST");

                // Gson turns a null body into the JSON literal null, so a POST always writes some
                // body.
                String jsonBody = gson.toJson(body);
                return readResponse(conn, jsonBody);
            } catch (Exception e) {
                DebugLog.debugf("POST request failed for %s: %s", endpoint, e.getMessage());
                return new ApiResponse(false, 0, e.getMessage(), null);
            }
        });
    }

    /**
     * Joins the base URL and the endpoint with exactly one slash when the endpoint lacks one, so
     * "shop/items" and "/shop/items" give the same URL. Parameters are appended as key=value pairs
     * joined by '&', exactly as given. Both callers pass an empty map, so no query string is ever
     * added.
     */
    private static String buildUrl(String endpoint, Map params) {
        StringBuilder url = new StringBuilder(apiBase);
        if (!endpoint.startsWith("/")) {
            url.append("/");
        }
        url.append(endpoint);

        if (!params.isEmpty()) {
            url.append("?");
            boolean first = true;
            for (Map.Entry entry : (Set<Map.Entry>) params.entrySet()) {
                if (!first) {
                    url.append("&");
                }
                url.append((String) entry.getKey()).append("=").append((String) entry.getValue());
                first = false;
            }
        }

        return url.toString();
    }

    private static HttpURLConnection openConnection(String urlString, String method)
            throws Exception {
        // A string that is not a valid URI or URL throws here, and the caller turns that into a
        // failed response.
        HttpURLConnection connection =
                (HttpURLConnection) new URI(urlString).toURL().openConnection();
        connection.setRequestMethod(method);
        // Connecting and each read are limited to 10000 ms apiece.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent",
                "MinePay/" + MinePay.getInstance().getDescription().getVersion());

        // Add authentication header only if we have a token
        String token = ServerToken.loadToken();
        // The token is loaded again for every request. The header is sent only when the token is
        // non-empty; otherwise the request still goes out, without it.
        if (token != null && !token.isEmpty()) {
            connection.setRequestProperty("X-Server-Token", token);
        } else {
            DebugLog.debug(
                    "Warning: No server token available for API request. Authentication may fail.");
        }

        // Output must be enabled before getOutputStream is called. GET keeps the default, so it
        // cannot send a body.
        if ("POST".equals(method) || "PUT".equals(method)) {
            connection.setDoOutput(true);
        }

        return connection;
    }

    private static ApiResponse readResponse(HttpURLConnection connection, String postData)
            throws Exception {
        // Write POST data if provided
        if (postData != null) {
            try (OutputStream os = connection.getOutputStream()) {
                byte[] input = postData.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }
        }

        // Reading the status code sends the request if writing the body has not already done so.
        // Only 200 to 299 counts as success, so 204 succeeds and 404 does not.
        int responseCode = connection.getResponseCode();
        boolean success = responseCode >= 200 && responseCode < 300;

        BufferedReader reader;
        // HttpURLConnection throws from getInputStream on error statuses, so failed replies are
        // read from the error stream instead.
        if (success) {
            reader =
                    new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
        } else {
            // The error stream is null when the error response has no body.
            InputStream errorStream = connection.getErrorStream();
            reader =
                    new BufferedReader(new InputStreamReader(errorStream != null ? errorStream : InputStream.nullInputStream(), StandardCharsets.UTF_8));
        }

        StringBuilder response = new StringBuilder();
        String line;
        try (reader) {
            // readLine drops line breaks, so a multi-line body is joined into one line. JSON still
            // parses the same way.
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        }

        JsonObject jsonData = null;
        try {
            // An empty body, invalid JSON or a JSON array all throw here and leave jsonData null.
            // The raw text is still returned.
            jsonData = new JsonParser().parse(response.toString()).getAsJsonObject();
        } catch (Exception e) {
            DebugLog.debugf("Failed to parse JSON response: %s", response.toString());
        }

        // success depends on the status code alone, not on whether the JSON parsed.
        return new ApiResponse(success, responseCode, response.toString(), jsonData);
    }
}
