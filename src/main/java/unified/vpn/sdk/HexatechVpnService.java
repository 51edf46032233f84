package unified.vpn.sdk;

import android.content.SharedPreferences;
import android.util.Pair;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import tech.zenvirex.HexaConfig;
import tech.zenvirex.IpMath;

/**
 * This class serves as an adapter for the native API
 * and configures the Android VPN tunnel for it.
 */
public class HexatechVpnService {
    private static final String PREF_KEY_EXCHANGE_EXPIRATION_TIME = "Key Exchange Expiration Time";
    private static final String PREF_OUR_PUBLIC_KEY = "Public Key";
    private static final String PREF_OUR_SECRET_KEY = "Secret Key";
    private static final String PREF_VPN_PUBLIC_KEY = "VPN Public Key";
    private static final String PREF_CERTIFICATE = "Certificate";
    private static final int DEFAULT_MTU = 1400;
    private static final int DEFAULT_KEY_EXCH_PORT = 9444;
    private static final int DEFAULT_CONNECT_PORT = 9110;
    public static final String NEW_LINE = "\n";
    private final Logger logger = Logger.create("HexatechVpnService");

    @NonNull
    private final tech.zenvirex.HexatechVpnService nativeApi;
    @NonNull
    private final SocketProtector socketProtector;

    @Nullable
    private VpnTunFactory vpnTunFactory;
    @Nullable
    private SharedPreferences prefs;
    @Nullable
    private Integer fd;
    @Nullable
    private VpnTunParams vpnTunParams;
    @NonNull
    private String serverAddress = "";
    @Nullable
    private List<Pair<InetAddress, Integer>> routeExclusionList;

    @Nullable
    private Consumer<Integer> stateChangeListener;
    @Nullable
    private Consumer<VpnTransportException> errorListener;

    @NonNull
    private Executor executor = Executors.newSingleThreadExecutor();
    @NonNull
    private ConnectionAttemptResult connectionAttemptResult = ConnectionAttemptResult.UNKNOWN;

    public HexatechVpnService(
            @NonNull SharedPreferences prefs,
            @NonNull SocketProtector socketProtector
    ) {
        this.prefs = prefs;
        this.socketProtector = socketProtector;
        this.nativeApi = new tech.zenvirex.HexatechVpnService();
    }

    /**
     * Used to create VpnTunParams for vpn tunnel creation
     * @param vpnTunFactory   - the factory to create VpnTunParams
     */
    public void setVpnTunFactory(@NonNull VpnTunFactory vpnTunFactory) {
        this.vpnTunFactory = vpnTunFactory;
    }

    /**
     * The server address this service is connected or will be connected to
     * @return server address as a string
     */
    @Nullable
    public String getServer() {
        return serverAddress;
    }

    /**
     * Initialization routine of the native core, which calls this adapter back
     */
    public void initVPN(@NonNull String server, int keyExchPort, int connectPort, @Nullable String key,
                        @Nullable String antiblockUrl, int keyExchangeExpiration,
                        @Nullable String vpnPublicKey, @Nullable String secretKey,
                        @Nullable String certificate) {
        nativeApi.initVPN(this, server, keyExchPort, connectPort, key, antiblockUrl,
                keyExchangeExpiration, vpnPublicKey, secretKey, certificate);
    }

    /**
     * Turns connection activity off and on
     * @param asleep - when true connection activity is paused as if the device went to sleep
     */
    public void sleep(boolean asleep) {
        nativeApi.sleep(asleep);
    }

    /**
     * Returns the amount of bytes this connection received since its creation
     * @return the amount of bytes received
     */
    public long totalReceivedBytes() {
        return nativeApi.totalReceivedBytes();
    }

    /**
     * Returns the amount of bytes this connection sent since its creation
     * @return the amount of bytes sent
     */
    public long totalSentBytes() {
        return nativeApi.totalSentBytes();
    }

    /**
     * The routine to disconnect this hexatech instance.
     */
    public void nativeDisconnect() {
        nativeApi.nativeDisconnect();
    }

    /**
     * A routine to get the connection status
     * @return the native connection status
     */
    public int nativeStatus() {
        return nativeApi.nativeStatus();
    }

    /**
     * Called to start the connection as a part of VPN tunnel creation
     * @param credentials   - the user's credentials
     * @param config        - configuration to initiate the connection
     * @param routeList     - list of route exclusions
     */
    public void start(
            @NonNull VpnServiceCredentials credentials,
            @NonNull HexaConfig config,
            @NonNull List<String> routeList
    ) {
        vpnTunParams = vpnTunFactory.createVpnTunParams(credentials);
        connectionAttemptResult = ConnectionAttemptResult.UNKNOWN;
        final String server = config.getServer();
        // A different server invalidates stored key-exchange results, so they are cleared before
        // the new address is recorded; the first start compares against the initial empty address.
        if (!server.equals(serverAddress)) {
            resetPrefs();
        }
        serverAddress = server;
        String antiblockUrl, key;
        int keyExchPort, connectPort, keyExchangeExpiration;
        key = config.getKey();
        // A port of 0 in the config means unset and falls back to the default, e.g. getPort() == 0
        // gives 9444.
        keyExchPort = (config.getPort() != 0) ? config.getPort() : DEFAULT_KEY_EXCH_PORT;
        connectPort = (config.getConnectPort() != 0) ? config.getConnectPort() : DEFAULT_CONNECT_PORT;
        antiblockUrl = config.getAntiblockUrl();

        // Parsed here, before initVPN runs, because setNetwork and setNetworkv6 iterate this list
        // when the core reports its settings.
        routeExclusionList = IpMath.parseRoutes(routeList);
        // A missing expiration reads as 0 and missing keys or certificate read as null, which is
        // the state after resetPrefs.
        keyExchangeExpiration = prefs.getInt(PREF_KEY_EXCHANGE_EXPIRATION_TIME, 0);
        String vpnPublicKey = prefs.getString(PREF_VPN_PUBLIC_KEY,null);
        String secretKey = prefs.getString(PREF_OUR_SECRET_KEY,null);
        String certificate  = prefs.getString(PREF_CERTIFICATE,null);

        // Native initialisation runs on the single-thread executor, so start returns without
        // waiting and successive starts run in order.
        executor.execute(() -> {
            try {
                initVPN(server, keyExchPort, connectPort, key, antiblockUrl,
                        keyExchangeExpiration, vpnPublicKey, secretKey, certificate);

            } catch(Exception ex) {
                try {
                    // Any failure during init is reported as START_TRANSPORT_ERROR; an exception
                    // from a missing or failing error listener is swallowed so the executor thread
                    // survives.
                    errorListener.accept(new HexaVpnTransportException(
                            HexaVpnTransportException.START_TRANSPORT_ERROR, ex));
                } catch (Exception e) {
                    // ignore
                }
            }
        });
    }

    /**
     * No action is needed on creation
     */
    @Keep
    public void create() {
        // no action
    }

    /**
     * Called when the process is finished and the instance is about to be destroyed
     */
    @Keep
    public void destroy() {
        fd = null;
    }

    /**
     * Called by the JNI module before the app performs an up command.
     * This method is called before the app opens the VPN adapter.
     */
    @Keep
    public void preUp() {
        // Depends on start having created vpnTunParams; a callback before start fails with a
        // NullPointerException.
        vpnTunParams.setSession("Hexatech");
    }

    /**
     * Called when network settings are to be set from the hexatech core
     * @param ip        - IPv4 address that should be attached to the interface (big endian)
     * @param netmask   - A subnet mask for the IPv4 address (big endian)
     * @param gateway   - A gateway address (big endian)
     */
    @Keep
    public void setNetwork(
            int ip,
            byte netmask,
            int gateway
    ) {
        byte[] bytesIP = IpMath.toBytes(ip);
        byte[] bytesGateway = IpMath.toBytes(gateway);
        // The interface's own subnet is routed through the tunnel, derived from the address and
        // prefix length.
        int subnet = IpMath.subnet(ip, netmask);
        byte[] bytesSubnet = IpMath.toBytes(subnet);

        try {
            logger.debug(
                    "Setting network info :\n" +
                            "   Address : " + InetAddress.getByAddress(bytesIP).toString() + NEW_LINE +
                            "   Netmask : " + netmask + NEW_LINE +
                            "   Gateway : " + InetAddress.getByAddress(bytesGateway).toString() + NEW_LINE +
                            "   MTU     : " + DEFAULT_MTU
            );
            // Every IPv4 interface setting goes into the same params object that postUp later
            // hands to the factory, so this must run before postUp.
            vpnTunParams.addAddress(InetAddress.getByAddress(bytesIP), netmask)
                    .setMtu(DEFAULT_MTU)
                    .addRoute(InetAddress.getByAddress(bytesSubnet), netmask);
            // Adding IPv4 routes considering exclusion list
            List<Pair<InetAddress, Integer>> v4ExclusionList = new ArrayList<>();
            for (Pair<InetAddress, Integer> p : routeExclusionList) {
                // An exact class match keeps only IPv4 entries; IPv6 entries are routed in
                // setNetworkv6.
                if (p.first.getClass() == Inet4Address.class) {v4ExclusionList.add(p);}
            }
            // The 4 is the IPv4 address length in bytes, so the routes cover the whole IPv4 space
            // minus the exclusions.
            List<Pair<InetAddress, Integer>> routes = IpMath.toRoutesWithExclusionList(v4ExclusionList, 4);
            for (Pair<InetAddress, Integer> route : routes) {
                vpnTunParams.addRoute(route.first, route.second);
            }
        } catch(Exception e) {
            logger.error(e);
        }
    }

    /**
     * Called when DNS settings are to be set from the hexatech core
     * @param dnsList  - A list of IPv4 DNS that should be set for the VPN interface (big endian)
     */
    @Keep
    public void setDNS(@NonNull int[] dnsList) {
        try {
            for (int dns : dnsList) {
                byte[] bytesDNS = IpMath.toBytes(dns);
                InetAddress address = InetAddress.getByAddress(bytesDNS);
                vpnTunParams.addDnsServer(address);
                logger.debug("DNS : " + address.toString());
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * Called when IPv6 network settings are to be set from the hexatech core
     * @param ip      - IPv6 address that should be attached to the interface
     * @param netmask - IPv6 prefix length for the IPv6 address
     * @param gateway - IPv6 gateway  address of byteArray (big endian)
     */
    @Keep
    public void setNetworkv6(
            @NonNull byte[] ip,
            byte netmask,
            @NonNull byte[] gateway
    ) {
        byte[] subnet = IpMath.subnetBytes(ip, netmask);
        try {
            logger.debug(
                    "Setting network v6 info :\n" +
                            "   Address : " + Inet6Address.getByAddress(ip).toString() + NEW_LINE +
                            "   Netmask : " + netmask + NEW_LINE +
                            "   Gateway : " + Inet6Address.getByAddress(gateway).toString()
            );
            vpnTunParams.addAddress(Inet6Address.getByAddress(ip), netmask)
                    .addRoute(InetAddress.getByAddress(subnet), netmask);
            // Adding IPv6 routes considering exclusion list
            ArrayList<Pair<InetAddress, Integer>> v6ExclusionList = new ArrayList<>();
            for (Pair<InetAddress, Integer> p : routeExclusionList) {
                // Only IPv6 exclusions apply here; IPv4 entries were handled in setNetwork.
                if (p.first.getClass() == Inet6Address.class) {v6ExclusionList.add(p);}
            }
            // The 16 is the IPv6 address length in bytes.
            List<Pair<InetAddress, Integer>> routes = IpMath.toRoutesWithExclusionList(v6ExclusionList, 16);
            for (Pair<InetAddress, Integer> route : routes) {
                vpnTunParams.addRoute(route.first, route.second);
            }
        } catch(Exception e) {
            logger.error(e);
        }

    }

    /**
     * Called when DNS IPv6 settings are to be set from the hexatech core
     * Adds a IPv6 server of the VPN to the list of DNS servers to be used by apps
     * @param dns  - IPv6 address to be reported as one of the DNS servers (big endian)
     */
    @Keep
    public void setDNSv6(@NonNull byte[] dns) {
        try {
            vpnTunParams.addDnsServer(Inet6Address.getByAddress(dns));
        } catch(Exception e) {
            logger.error(e);
        }
    }

    /**
     * Called when the socket descriptor created by the core should be excluded from the VPN tunnel
     * @param fd - the socket descriptor
     */
    @Keep
    public void fdProtect(final int fd) {
        logger.debug("protecting fd " + fd);
        socketProtector.protect(fd);
    }

    /**
     * Called after the app has opened the VPN adapter and added the network parameters
     */
    @Keep
    public void postUp() {
        try {
            logger.debug("trying to establish a tun...");
            // The descriptor is kept so tunFd can hand it to the core; establishing needs the
            // params filled by the setNetwork and setDNS callbacks.
            fd = vpnTunFactory.establish(vpnTunParams).getFd();
        } catch (NullPointerException e) {
            logger.error(e);
            throw e;
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * A call to get a file descriptor of the opened VPN adapter
     * @return a VPN adapter file descriptor, or 0 if there is none
     */
    @Keep
    public int tunFd() {
        // Without an established tun, 0 is returned instead of throwing.
        if (fd == null) {
            logger.error(new NullPointerException("tunFd, interface is null"));
            return 0;
        }
        return fd;
    }

    /**
     * Called when the connection state is changed, or an error occurs
     * @param state - the state; 1 marks a successful connection, 100 a failed one
     */
    @Keep
    public void stateChanged(int state) {
        // With no listener registered, the state is ignored entirely, including the FAIL
        // bookkeeping and the disconnect on 100.
        if (stateChangeListener != null) {
            try {
                // State 100 marks a failed attempt: the core is disconnected and the stored keys
                // are cleared so the next start begins a fresh key exchange.
                if (state == HexaTransport.STATUS_FAILED) {
                    connectionAttemptResult = ConnectionAttemptResult.FAIL;
                    nativeDisconnect();
                    resetPrefs();
                }
                if (state == HexaTransport.STATUS_CONNECTED) {
                    connectionAttemptResult = ConnectionAttemptResult.SUCCESS;
                }
                // The listener sees every state, including 1 and 100, after
                // connectionAttemptResult has been updated.
                stateChangeListener.accept(state);
            } catch (Exception e) {
                // we only care that the listener doesn't throw an exception
            }
        }
    }

    /**
     * Called internally to save the key-exchange results to persistent storage
     * @param expTime - the expiration of the keys
     * @param pubKey  - our local public key
     * @param secKey  - our local private key
     * @param serKey  - the VPN server's public key
     * @param cert    - our local certificate
     */
    @Keep
    private void saveKeyExchangeResults(int expTime, @NonNull String pubKey, @NonNull String secKey, @NonNull String serKey, @NonNull String cert) {
        // apply writes asynchronously; the stored values are read back by the next start.
        prefs.edit()
                .putInt(PREF_KEY_EXCHANGE_EXPIRATION_TIME, expTime)
                .putString(PREF_OUR_PUBLIC_KEY, pubKey)
                .putString(PREF_OUR_SECRET_KEY, secKey)
                .putString(PREF_VPN_PUBLIC_KEY, serKey)
                .putString(PREF_CERTIFICATE, cert)
                .apply();
    }

    /**
     * removes all stored key exchange information from persistent storage
     */
    private void resetPrefs() {
        prefs.edit()
                .remove(PREF_KEY_EXCHANGE_EXPIRATION_TIME)
                .remove(PREF_OUR_PUBLIC_KEY)
                .remove(PREF_OUR_SECRET_KEY)
                .remove(PREF_VPN_PUBLIC_KEY)
                .remove(PREF_CERTIFICATE)
                .apply();
    }

    /**
     * Called when key exchange errors occur
     * @param major - the major error code
     * @param minor - the minor error code
     * @param msg   - an error message
     */
    @Keep
    private void keyExchangeFailed(int major, int minor, @NonNull String msg) {
        logger.error("key exchange failed " + major + ":" + minor + ": " + msg);
        try {
            // Failures are reported with KEY_EXCHANGE_FAILED, the same value, 100, that
            // stateChanged treats as a failed connection.
            errorListener.accept(new HexaVpnTransportException(
                    HexaVpnTransportException.KEY_EXCHANGE_FAILED, "Can't exchange keys"));
        } catch (Exception e) {
            // ignore
        }
        // stateChanged(STATUS_FAILED) already disconnects and clears the prefs when a listener is
        // set; the following disconnect also covers the case with no listener.
        stateChanged(HexaTransport.STATUS_FAILED);
        nativeDisconnect();
    }


    public void setStateChangeListener(@NonNull Consumer<Integer> stateChangeListener) {
        this.stateChangeListener = stateChangeListener;
    }

    public void setErrorListener(@NonNull Consumer<VpnTransportException> errorListener) {
        this.errorListener = errorListener;
    }

    @Nullable
    public ConnectionAttemptResult getConnectionAttemptResult() {
        return connectionAttemptResult;
    }

    public enum ConnectionAttemptResult {
        UNKNOWN, SUCCESS, FAIL
    }

}
