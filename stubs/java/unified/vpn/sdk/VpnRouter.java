// Stand-in for the host VPN SDK, which cannot be had here: written from its callers in this project.
package unified.vpn.sdk;

/** Routes the host's own traffic; handed to transports, which this one does not use. */
public interface VpnRouter {
}
