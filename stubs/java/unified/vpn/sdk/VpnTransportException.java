// Stand-in for the host VPN SDK, which cannot be had here: written from its callers in this project.
package unified.vpn.sdk;

public class VpnTransportException extends VpnException {
    private final int code;

    public VpnTransportException(int code, Throwable cause) {
        super(cause);
        this.code = code;
    }

    public VpnTransportException(int code, String message) {
        super(message);
        this.code = code;
    }

    public VpnTransportException(int code, String message, String transportErrors) {
        this(code, message + ": " + transportErrors);
    }

    public int getCode() {
        return code;
    }
}
