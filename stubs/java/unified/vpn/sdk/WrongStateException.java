// Stand-in for the host VPN SDK, which cannot be had here: written from its callers in this project.
package unified.vpn.sdk;

public class WrongStateException extends VpnException {
    public WrongStateException(String message) {
        super(message);
    }
}
