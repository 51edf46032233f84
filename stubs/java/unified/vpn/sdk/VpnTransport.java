// Stand-in for the host VPN SDK, which cannot be had here: written from its callers in this project.
package unified.vpn.sdk;

import androidx.annotation.Nullable;

import java.util.List;

/** A transport as the host drives it: the host starts and stops it and listens for its state. */
public abstract class VpnTransport {
    public interface Listener {
        void onConnected();

        void onDisconnected(VpnTransportException e);
    }

    @Nullable
    protected final VpnTunFactory vpnTunFactory;
    @Nullable
    private volatile Listener listener;

    protected VpnTransport(VpnTunFactory vpnTunFactory,
            TransportErrorCollector transportErrorCollector) {
        this.vpnTunFactory = vpnTunFactory;
    }

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    public void startVpn(VpnServiceCredentials credentials) {
        onStartVpn(credentials);
    }

    public void stopVpn() {
        onStopVpn();
    }

    protected void notifyConnected() {
        Listener l = listener;
        if (l != null) {
            l.onConnected();
        }
    }

    protected void notifyDisconnected(VpnTransportException e) {
        Listener l = listener;
        if (l != null) {
            l.onDisconnected(e);
        }
    }

    protected abstract void onStartVpn(VpnServiceCredentials credentials);

    protected abstract void onStopVpn();

    public abstract ConnectionStatus getConnectionStatus();

    public abstract String getTransportName();

    public abstract String version();

    public abstract int getScannedConnectionsCount(String fileName);

    public abstract void resetScannedConnectionsCount();

    public abstract int getSessionScannedConnectionsCount();

    public abstract List<NetworkProbe> getTransportSpecificProbes();
}
