// Stand-in for the host VPN SDK, which cannot be had here: written from its callers in this project.
package unified.vpn.sdk;

/** A check that a transport offers on the network; this transport offers none. */
public interface NetworkProbe {
}
