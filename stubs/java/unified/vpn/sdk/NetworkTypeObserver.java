// Stand-in for the host VPN SDK, which cannot be had here: written from its callers in this project.
package unified.vpn.sdk;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Reads the active network on the executor it is given and reports its GenericNetworkType code
 * at start and whenever it changes.
 */
public class NetworkTypeObserver {
    private static final long POLL_MILLIS = 200;

    private final ConnectivityManager connectivityManager;
    private ScheduledExecutorService executor;
    private Integer reported;

    NetworkTypeObserver(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
    }

    public synchronized void start(ScheduledExecutorService executor, Consumer<Integer> listener) {
        this.executor = executor;
        reported = null;
        executor.scheduleWithFixedDelay(() -> {
            int type = currentType();
            if (reported == null || reported != type) {
                reported = type;
                listener.accept(type);
            }
        }, 0, POLL_MILLIS, TimeUnit.MILLISECONDS);
    }

    /** Ends what start set going. */
    public synchronized void stop() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    private int currentType() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetworkStatus.GenericNetworkType.NONE.code();
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetworkStatus.GenericNetworkType.WIFI.code();
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkStatus.GenericNetworkType.MOBILE.code();
            default:
                return NetworkStatus.GenericNetworkType.OTHER.code();
        }
    }
}
