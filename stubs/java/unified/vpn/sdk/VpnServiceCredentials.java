// Stand-in for the host VPN SDK, which cannot be had here: written from its callers in this project.
package unified.vpn.sdk;

public class VpnServiceCredentials {
    /** The transport's own config, as JSON. */
    public final String config;
    public final VpnParams vpnParams;

    public VpnServiceCredentials(String config, VpnParams vpnParams) {
        this.config = config;
        this.vpnParams = vpnParams;
    }
}
