/*
 * Adapts the native hexa engine to the SDK's VpnTransport. onStartVpn parses the JSON config,
 * merges its route exclusions into the route list and starts the engine, and the engine's state
 * and error callbacks become connected and disconnected notifications. Between start and stop it
 * watches network type and screen state, and puts the engine to sleep when there is no network or
 * the screen is off. It also serves as the engine's VpnTunFactory by delegating to the base
 * class's factory.
 */
package unified.vpn.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

import io.reactivex.Observable;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import tech.zenvirex.HexaConfig;

public class HexaTransport extends VpnTransport implements VpnTunFactory {
    public static final String TRANSPORT_ID = "hexa";

    /**
     * Codes for the engine's reported state; only STATUS_CONNECTED triggers any action in this
     * class.
     */
    public static final int STATUS_CONNECTED = 1;
    public static final int STATUS_CONNECTING = 0;
    public static final int STATUS_RECONNECTING = 2;
    public static final int STATUS_DISCONNECTING = 3;
    public static final int STATUS_DISCONNECTED = 4;
    public static final int STATUS_FAILED = 100;

    private final Logger logger = Logger.create("HexaTransport");
    private final Gson gson = new Gson();
    @NonNull
    private final Context context;
    @NonNull
    private final HexatechVpnService nativeHexa;
    @NonNull
    private final NetworkTypeObserver networkTypeObserver;
    @NonNull
    private final ScreenStateObserver screenStateObserver = new ScreenStateObserver();
    /**
     * Makes onStopVpn call nativeDisconnect only after a start has completed, and only once per
     * start.
     */
    private boolean isHexaRunning = false;
    /**
     * Written by the observer callbacks, each of which reads both flags; the network callback runs
     * on the executor created in onStartVpn, hence volatile.
     */
    private volatile boolean networkAvailable = true;
    private volatile boolean screenOn = true;

    public HexaTransport(
            @NonNull Context context,
            @NonNull HexatechVpnService nativeHexa,
            @NonNull NetworkTypeSource networkTypeSource,
            @NonNull VpnTunFactory vpnTunFactory,
            @NonNull TransportErrorCollector transportErrorCollector) {
        super(vpnTunFactory, transportErrorCollector);
        this.context = context;
        this.nativeHexa = nativeHexa;
        // Makes this object the engine's tunnel factory and routes engine state and errors to the
        // two handlers below.
        this.nativeHexa.setVpnTunFactory(this);
        this.nativeHexa.setStateChangeListener(state -> processStateChange(state));
        this.nativeHexa.setErrorListener(error -> processError(error));
        this.networkTypeObserver = networkTypeSource.observe();
    }

    /**
     * Any state other than connected is ignored here.
     */
    private void processStateChange(int state) {
        if (state == STATUS_CONNECTED) {
            notifyConnected();
        }
    }

    private void processError(@NonNull VpnTransportException e) {
        notifyDisconnected(e);
    }

    @Override
    protected void onStartVpn(@NonNull VpnServiceCredentials credentials) {
        HexaConfig hexaConfig = gson.fromJson(credentials.config, HexaConfig.class);
        // toList builds a new list, so adding the config's exclusions leaves the credentials' own
        // routes unchanged.
        List<String> routeList = toHexaFormat(credentials.vpnParams.getRoutes());
        List<String> routeListFromConfig = hexaConfig.getRouteExclusionList();
        if (routeListFromConfig != null) {
            routeList.addAll(routeListFromConfig);
        }

        // Resets to screen on at each start, so the network callback alone decides the sleep state
        // until the screen observer reports.
        this.screenOn = true;
        // Each start creates a new single-thread executor for network callbacks.
        this.networkTypeObserver.start(Executors.newSingleThreadScheduledExecutor(),
                (networkType) -> networkChanged(networkType));
        this.screenStateObserver.start(this.context,
                (on) -> screenStateChanged(on));
        this.nativeHexa.start(credentials, hexaConfig, routeList);
        // Set only after start returns, so a throwing start keeps onStopVpn from calling
        // disconnect.
        this.isHexaRunning = true;
    }

    protected void onStopVpn() {
        logger.debug("Called notifyStopped in hexa transport");
        if (this.isHexaRunning) {
            this.nativeHexa.nativeDisconnect();
            this.isHexaRunning = false;
        }
        this.networkTypeObserver.stop();
        this.screenStateObserver.stop(this.context);
    }

    @NonNull
    private List<String> toHexaFormat(@NonNull List<Route> routes) {
        // Runs synchronously, so blockingGet returns right away with each route written as its
        // route and mask joined by a slash.
        return Observable.fromIterable(routes)
                .map(route -> route.getRoute() + "/" + route.getMask())
                .toList()
                .blockingGet();
    }

    /**
     * Puts the server's IpsInfo in the first list on SUCCESS, in the second list on FAIL, and in
     * neither for any other result; the version and remaining text fields are empty.
     */
    @NonNull
    public ConnectionStatus getConnectionStatus() {
        HexatechVpnService.ConnectionAttemptResult connectionAttemptResult =
                this.nativeHexa.getConnectionAttemptResult();
        IpsInfo ipsInfo = new IpsInfo(this.nativeHexa.getServer(), Collections.emptyList());
        switch (connectionAttemptResult) {
            case SUCCESS:
                return new ConnectionStatus(Collections.singletonList(ipsInfo),
                        Collections.emptyList(), TRANSPORT_ID, "", version(),
                        ConnectionAttemptId.NULL, new Bundle(), "", "");
            case FAIL:
                return new ConnectionStatus(Collections.emptyList(),
                        Collections.singletonList(ipsInfo), TRANSPORT_ID, "", version(),
                        ConnectionAttemptId.NULL, new Bundle(), "", "");
            default:
                return new ConnectionStatus(Collections.emptyList(), Collections.emptyList(),
                        TRANSPORT_ID, "", version(), ConnectionAttemptId.NULL,
                        new Bundle(), "", "");
        }
    }

    private void networkChanged(int networkType) {
        // The engine sleeps while no network is available or the screen is off, and wakes only
        // when neither holds.
        this.networkAvailable = networkType != NetworkStatus.GenericNetworkType.NONE.code();
        this.nativeHexa.sleep(!this.networkAvailable || !this.screenOn);
    }

    private void screenStateChanged(boolean on) {
        // The engine sleeps while the screen is off, and stays asleep without a network.
        this.screenOn = on;
        this.nativeHexa.sleep(!this.networkAvailable || !this.screenOn);
    }

    @NonNull
    @Override
    public String getTransportName() {
        return TRANSPORT_ID;
    }

    @NonNull
    @Override
    public String version() {
        return "";
    }

    /**
     * This transport keeps no scan counts, so the scan methods report 0 and reset nothing.
     */
    @Override
    public int getScannedConnectionsCount(@NonNull String fileName) {
        return 0;
    }

    @Override
    public void resetScannedConnectionsCount() {
    }

    @Override
    public int getSessionScannedConnectionsCount() {
        return 0;
    }

    @NonNull
    @Override
    public List<NetworkProbe> getTransportSpecificProbes() {
        return Collections.emptyList();
    }

    /**
     * The base class's vpnTunFactory can be null before init, so each VpnTunFactory method below
     * goes through this check and throws IllegalStateException instead.
     */
    @NonNull
    private VpnTunFactory getVpnTunFactory() {
        if (vpnTunFactory == null) {
            throw new IllegalStateException("vpnTunFactory was not initiated. " +
                    "Call VpnTransport.init(VpnTunFactory, Bundle) first.");
        }
        return vpnTunFactory;
    }

    @NonNull
    @Override
    public VpnTunParams createVpnTunParams(@NonNull VpnServiceCredentials credentials) {
        return getVpnTunFactory().createVpnTunParams(credentials);
    }

    @Nullable
    @Override
    public ParcelFileDescriptor establish(@NonNull VpnTunParams vpnTunParams) throws VpnException {
        return getVpnTunFactory().establish(vpnTunParams);
    }


    @Override
    public int getExistingFd() throws WrongStateException {
        return getVpnTunFactory().getExistingFd();
    }
}
