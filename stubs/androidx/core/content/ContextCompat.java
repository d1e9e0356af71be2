/*
 * Stand-in for androidx.core's ContextCompat (served only as an AAR from a registry not reached
 * here), with the one member the plugin calls.
 */
package androidx.core.content;

import android.content.Context;

public class ContextCompat {
    public static <T> T getSystemService(Context context, Class<T> serviceClass) {
        return context.getSystemService(serviceClass);
    }
}
