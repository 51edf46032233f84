package tech.zenvirex;

import static org.junit.Assert.assertEquals;

import android.util.Pair;

import java.math.BigInteger;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unified.vpn.sdk.Route;

@RunWith(RobolectricTestRunner.class)
public class IpMathTest {
    @Test
    public void routesCoverTheAddressSpaceButTheExclusions() throws Exception {
        assertEquals(32, assertRoutesExcluding(4, "10.0.0.1/32"));
        assertEquals(128, assertRoutesExcluding(16, "2001:db8::1/128"));
        assertEquals(8, assertRoutesExcluding(4, "10.0.0.0/8"));
        assertEquals(1, assertRoutesExcluding(4));
    }

    @Test
    public void parseRoutesSkipsWhatIsNotAnAddress() {
        List<Pair<InetAddress, Integer>> parsed =
                IpMath.parseRoutes(Arrays.asList("10.0.0.0/8", "::zz", "10.0.0.0/eight", "2001:db8::1"));
        assertEquals(2, parsed.size());
        assertEquals("10.0.0.0/8", parsed.get(0).first.getHostAddress() + "/" + parsed.get(0).second);
        assertEquals("2001:db8:0:0:0:0:0:1/128",
                parsed.get(1).first.getHostAddress() + "/" + parsed.get(1).second);
    }

    /** Checks the routes that IpMath gives for the exclusions, and returns how many it gives. */
    private static int assertRoutesExcluding(int ipLength, String... excluded) throws Exception {
        List<Route> routes = new ArrayList<>();
        for (Pair<InetAddress, Integer> route :
                IpMath.toRoutesWithExclusionList(IpMath.parseRoutes(Arrays.asList(excluded)), ipLength)) {
            routes.add(new Route(route.first.getHostAddress(), route.second));
        }
        assertTiles(ipLength * 8, routes, excluded);
        return routes.size();
    }

    /**
     * Asserts that the routes and the excluded networks ("address/prefix") together cover every
     * address of a bits-long space once: the routes are that space less the exclusions.
     */
    public static void assertTiles(int bits, List<Route> routes, String... excluded) throws Exception {
        List<Route> all = new ArrayList<>(routes);
        for (String network : excluded) {
            String[] parts = network.split("/");
            all.add(new Route(parts[0], Integer.parseInt(parts[1])));
        }
        List<BigInteger[]> ranges = new ArrayList<>();
        for (Route route : all) {
            BigInteger first = new BigInteger(1, InetAddress.getByName(route.getRoute()).getAddress());
            ranges.add(new BigInteger[]{first, first.add(BigInteger.ONE.shiftLeft(bits - route.getMask()))});
        }
        ranges.sort(Comparator.comparing(range -> range[0]));
        BigInteger next = BigInteger.ZERO;
        for (BigInteger[] range : ranges) {
            assertEquals("routes " + routes, next, range[0]);
            next = range[1];
        }
        assertEquals("routes " + routes, BigInteger.ONE.shiftLeft(bits), next);
    }
}
