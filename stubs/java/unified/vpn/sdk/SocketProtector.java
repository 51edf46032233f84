// Stand-in for the host VPN SDK, which cannot be had here: written from its callers in this project.
package unified.vpn.sdk;

public interface SocketProtector {
    /** Keeps the socket's traffic out of the tunnel. */
    boolean protect(int fd);
}
