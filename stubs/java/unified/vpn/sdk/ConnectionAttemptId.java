// Stand-in for the host VPN SDK, which cannot be had here: written from its callers in this project.
package unified.vpn.sdk;

public final class ConnectionAttemptId {
    public static final ConnectionAttemptId NULL = new ConnectionAttemptId();

    private ConnectionAttemptId() {
    }
}
