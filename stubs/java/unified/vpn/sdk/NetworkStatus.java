// Stand-in for the host VPN SDK, which cannot be had here: written from its callers in this project.
package unified.vpn.sdk;

public final class NetworkStatus {
    private NetworkStatus() {
    }

    public enum GenericNetworkType {
        NONE(0), WIFI(1), MOBILE(2), OTHER(3);

        private final int code;

        GenericNetworkType(int code) {
            this.code = code;
        }

        public int code() {
            return code;
        }
    }
}
