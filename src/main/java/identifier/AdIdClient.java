package identifier;

import android.content.Context;

/** The context the advertising id is read with. */
public class AdIdClient {
    /**
     * Held as given for as long as the client lives.
     */
    public final Context context;

    public AdIdClient(Context context) {
        this.context = context;
    }
}
