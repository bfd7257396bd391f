/* Stand-in for the Smooch chat SDK (not served; a chat service): called members only. */
package io.smooch.core;

import android.app.Application;

public class Smooch {
    private static Settings settings;

    public static void init(Application application, Settings settings, SmoochCallback callback) {
        Smooch.settings = settings;
        if (callback != null)
            callback.run(new SmoochCallback.Response(200));
    }
}
