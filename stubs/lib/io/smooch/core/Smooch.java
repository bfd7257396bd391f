/* Stand-in for the Smooch chat SDK (not served; a chat service): called members only. */
package io.smooch.core;

import android.app.Application;

public class Smooch {
    public static void init(Application application, Settings settings, SmoochCallback callback) {
        if (callback != null)
            callback.run(new SmoochCallback.Response());
    }
}
