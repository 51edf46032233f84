/*
 * Each create call builds a new HexatechVpnService from the app's default shared preferences and
 * the socket protector. It wraps that in a new HexaTransport together with the network source,
 * tunnel factory and error collector.
 */
package unified.vpn.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

public class HexaTransportFactory implements TransportFactory {
    @NonNull
    @Override
    public VpnTransport create(@NonNull Context appContext, @NonNull SocketProtector socketProtector, @NonNull VpnRouter router, @NonNull VpnRouter probeRouter, @NonNull NetworkTypeSource networkTypeSource, @NonNull VpnTunFactory vpnTunFactory, @NonNull TransportErrorCollector transportErrorCollector) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return new HexaTransport(appContext,
                new HexatechVpnService(prefs, socketProtector),
                networkTypeSource,
                vpnTunFactory,
                transportErrorCollector);
    }
}
