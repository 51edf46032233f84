/*
 * Binds Java to the native library "Hexatech", which is loaded once when the class initializes;
 * every method here is implemented natively, covering session start with a callback object,
 * status, disconnect, sleep and byte totals.
 */
package tech.zenvirex;

public class HexatechVpnService {
    static {
        System.loadLibrary("Hexatech");
    }

    public native void initVPN(unified.vpn.sdk.HexatechVpnService callback, String server,
                               int keyExchPort, int connectPort, String key, String antiblockUrl,
                               int keyExchangeExpiration, String vpnPublicKey, String secretKey,
                               String certificate);
    public native int nativeStatus();
    public native void nativeDisconnect();
    public native void sleep(boolean isForceSleep);
    public native long totalSentBytes();
    public native long totalReceivedBytes();
}
