// Stand-in for the host VPN SDK, which cannot be had here: written from its callers in this project.
package unified.vpn.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public final class BroadcastReceiverCompat {
    private BroadcastReceiverCompat() {
    }

    public static void register(Context context, BroadcastReceiver receiver, IntentFilter filter,
            boolean exported) {
        context.registerReceiver(receiver, filter,
                exported ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
    }
}
