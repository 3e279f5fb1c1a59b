// Stand-in for Fabric, the crash-reporting kit loader: it starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    /**
     * The context and kits are ignored, and each call gives a new Fabric, unlike Fabric's with,
     * which keeps one shared instance.
     */
    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
