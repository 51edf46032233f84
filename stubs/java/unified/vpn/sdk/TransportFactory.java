// Stand-in for the host VPN SDK, which cannot be had here: written from its callers in this project.
package unified.vpn.sdk;

import android.content.Context;

public interface TransportFactory {
    VpnTransport create(Context appContext, SocketProtector socketProtector, VpnRouter router,
            VpnRouter probeRouter, NetworkTypeSource networkTypeSource,
            VpnTunFactory vpnTunFactory, TransportErrorCollector transportErrorCollector);
}
