package requests;

import java.util.Map;

/**
 * Writes a flat string map as a JSON object.
 */
public interface JsonSerializer {
    /**
     * The result is JSON text that can be posted as a request body.
     */
    String serialize(Map<String, String> data);
}
