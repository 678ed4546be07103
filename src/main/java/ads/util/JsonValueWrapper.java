/*
 * Wraps one parsed JSON value and reads fields from it leniently, returning null or a default
 * instead of throwing.
 */
package ads.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonValueWrapper {
    private final Object value;

    public static JsonValueWrapper parse(String text) {
        if (text == null) {
            return null;
        }
        // Embedding the text as the value of a throwaway key lets a bare number or string parse as
        // well as an object; malformed text yields null.
        try {
            return new JsonValueWrapper(new JSONObject("{\"p\":" + text + "}").get("p"));
        } catch (JSONException unused) {
            return null;
        }
    }

    public static String getSlotIdKey() {
        return "FIVE_SLOT_ID";
    }

    public JsonValueWrapper(Object value) {
        this.value = value;
    }

    private JSONObject asJsonObject() {
        Object obj = this.value;
        if (obj instanceof JSONObject) {
            return (JSONObject) obj;
        }
        return null;
    }

    /**
     * When the value is an object, the string under the slot-id key comes first. Otherwise a bare
     * Integer or String value is itself the id, so parse("123") yields "123"; anything else gives
     * null.
     */
    public String getSlotId() {
        String stringOrNull = getStringOrNull(getSlotIdKey());
        if (stringOrNull != null) {
            return stringOrNull;
        }
        Object obj = this.value;
        if (obj instanceof Integer) {
            return obj.toString();
        }
        if (obj instanceof String) {
            return obj.toString();
        }
        return null;
    }

    public String getStringOrNull(String key) {
        JSONObject asJsonObject = asJsonObject();
        if (asJsonObject == null) {
            return null;
        }
        try {
            return asJsonObject.getString(key);
        } catch (JSONException unused) {
            return null;
        }
    }

    /**
     * Returns defaultValue when the value is not an object, or when the key is missing or can't be
     * converted to int.
     */
    public int getIntOrDefault(String key, int defaultValue) {
        JSONObject asJsonObject = asJsonObject();
        if (asJsonObject == null) {
            return defaultValue;
        }
        try {
            return asJsonObject.getInt(key);
        } catch (JSONException unused) {
            return defaultValue;
        }
    }
}
