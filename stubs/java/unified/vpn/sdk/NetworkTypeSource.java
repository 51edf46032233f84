// Stand-in for the host VPN SDK, which cannot be had here: written from its callers in this project.
package unified.vpn.sdk;

import android.content.Context;
import android.net.ConnectivityManager;

/** Hands transports observers of the device's active network. */
public class NetworkTypeSource {
    private final ConnectivityManager connectivityManager;

    public NetworkTypeSource(Context context) {
        connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public NetworkTypeObserver observe() {
        return new NetworkTypeObserver(connectivityManager);
    }
}
