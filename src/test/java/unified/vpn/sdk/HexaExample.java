package unified.vpn.sdk;

import android.content.Context;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tech.zenvirex.HexaConfig;

/**
 * Plays the host: loads the transport, connects it to a server on this machine through the
 * native core's stand-in, prints what it set up, and stops it. Run by the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class HexaExample {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        VpnHost host = new VpnHost(context);
        VpnRouter router = new VpnRouter() {
        };
        VpnTransport transport = new HexaTransportFactory().create(context, host, router, router,
                new NetworkTypeSource(context), host, new TransportErrorCollector());
        CountDownLatch connected = new CountDownLatch(1);
        transport.setListener(new VpnTransport.Listener() {
            @Override
            public void onConnected() {
                connected.countDown();
            }

            @Override
            public void onDisconnected(VpnTransportException e) {
                System.out.println("Disconnected: " + e.getCode() + " " + e.getMessage());
            }
        });

        HexaConfig config = HexaConfig.newBuilder()
                .server("127.0.0.1")
                .key("example-key")
                .routeExclusionList(Arrays.asList("192.168.0.0/16", "2001:db8::1"))
                .build();
        transport.startVpn(new VpnServiceCredentials(new Gson().toJson(config),
                new VpnParams(Collections.singletonList(new Route("10.0.0.0", 8)))));
        System.out.println("Connected: " + connected.await(10, TimeUnit.SECONDS));

        VpnTunParams tun = host.getEstablishedParams();
        System.out.println("Session: " + tun.getSession());
        System.out.println("Addresses: " + tun.getAddresses());
        System.out.println("MTU: " + tun.getMtu());
        System.out.println("Routes: " + tun.getRoutes());
        System.out.println("DNS: " + tun.getDnsServers());
        System.out.println("Protected sockets: " + host.getProtectedFds());
        System.out.println("Status: " + transport.getConnectionStatus());
        tech.zenvirex.HexatechVpnService core = new tech.zenvirex.HexatechVpnService();
        System.out.println("Core status: " + core.nativeStatus());
        transport.stopVpn();
        System.out.println("Core status after stop: " + core.nativeStatus());
    }
}
