/*
 * Holds a shared UTF-8 Charset, looked up once when the class loads.
 */
package ads.core;

import java.nio.charset.Charset;

public class Encodings {
    public static final Charset utf8 = Charset.forName("UTF-8");
}
