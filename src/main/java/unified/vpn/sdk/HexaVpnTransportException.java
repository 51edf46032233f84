/*
 * Carries the hexa transport's error codes as a VpnTransportException. Each constructor passes its
 * arguments straight to the matching superclass constructor, and the constants name a transport
 * start error and a failed key exchange.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;

public class HexaVpnTransportException extends VpnTransportException{
    public static final int START_TRANSPORT_ERROR=-8;
    public static final int KEY_EXCHANGE_FAILED=100;

    public HexaVpnTransportException(int code, @NonNull Throwable throwable) { super(code, throwable); }

    public HexaVpnTransportException(int code, @NonNull String message) {
        super(code, message);
    }

    public HexaVpnTransportException(int code, @NonNull String message, @NonNull String transportErrors) {
        super(code, message, transportErrors);
    }
}
