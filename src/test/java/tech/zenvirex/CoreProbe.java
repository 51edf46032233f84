package tech.zenvirex;

/** Reads back what the native core's stand-in (stubs/hexatech_core.c) was started with and told. */
public final class CoreProbe {
    static {
        System.loadLibrary("Hexatech");
    }

    private CoreProbe() {
    }

    /** Server, key-exchange port, connect port, key, anti-block URL, VPN public key, secret key, certificate. */
    public static native String startedWith();

    public static native boolean asleep();

    public static native int tunFd();
}
