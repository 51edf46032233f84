// Stand-in for the host VPN SDK, which cannot be had here: written from its callers in this project.
package unified.vpn.sdk;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/** What a transport asks of the tun; the host reads it back when it establishes the tun. */
public class VpnTunParams {
    private String session;
    private int mtu;
    private final List<Route> addresses = new ArrayList<>();
    private final List<Route> routes = new ArrayList<>();
    private final List<String> dnsServers = new ArrayList<>();

    public VpnTunParams setSession(String session) {
        this.session = session;
        return this;
    }

    public VpnTunParams setMtu(int mtu) {
        this.mtu = mtu;
        return this;
    }

    public VpnTunParams addAddress(InetAddress address, int prefixLength) {
        addresses.add(new Route(address.getHostAddress(), prefixLength));
        return this;
    }

    public VpnTunParams addRoute(InetAddress address, int prefixLength) {
        routes.add(new Route(address.getHostAddress(), prefixLength));
        return this;
    }

    public VpnTunParams addDnsServer(InetAddress address) {
        dnsServers.add(address.getHostAddress());
        return this;
    }

    public String getSession() {
        return session;
    }

    public int getMtu() {
        return mtu;
    }

    public List<Route> getAddresses() {
        return addresses;
    }

    public List<Route> getRoutes() {
        return routes;
    }

    public List<String> getDnsServers() {
        return dnsServers;
    }
}
