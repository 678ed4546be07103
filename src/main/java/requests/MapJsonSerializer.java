package requests;

import org.json.JSONObject;

import java.util.Map;

/** Writes the map as one JSON object of strings. */
public class MapJsonSerializer implements JsonSerializer {
    @Override
    public String serialize(Map<String, String> data) {
        // Each value is written as a quoted, escaped JSON string.
        return new JSONObject(data).toString();
    }
}
