/*
 * Holds the result of a remote call: a success flag, numeric status code, raw body text and an
 * optional parsed JSON object, from which getMessage and getData read fields.
 */
package bramerel.minepay.gui;

import com.google.gson.JsonObject;

public final class ApiResponse {
    private final boolean success;
    private final int statusCode;
    private final String body;
    private final JsonObject json;
    
    public ApiResponse(boolean success, int statusCode, String body, JsonObject json) {
        this.success = success;
        this.statusCode = statusCode;
        this.body = body;
        this.json = json;
    }
    
    public final boolean isSuccess() { return success; }
    public final int getStatusCode() { return statusCode; }
    public final String getBody() { return body; }
    
    public final String getMessage() {
        return (json != null && json.has("message")) ? 
            json.get("message").getAsString() : null;
    }
    
    /**
     * Returns the nested "data" object when present, otherwise the whole JSON, or null when no
     * JSON was parsed; a "data" value that is not an object makes Gson's getAsJsonObject throw.
     */
    public final JsonObject getData() {
        if (json != null && json.has("data")) {
            return json.getAsJsonObject("data");
        }
        return json;
    }
}
