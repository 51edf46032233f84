// Stand-in for the host VPN SDK, which cannot be had here: written from its callers in this project.
package unified.vpn.sdk;

public class Route {
    private final String route;
    private final int mask;

    public Route(String route, int mask) {
        this.route = route;
        this.mask = mask;
    }

    public String getRoute() {
        return route;
    }

    public int getMask() {
        return mask;
    }

    @Override
    public String toString() {
        return route + "/" + mask;
    }
}
