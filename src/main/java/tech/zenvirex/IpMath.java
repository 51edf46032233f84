/*
 * Does IP prefix arithmetic for VPN routes: parsing "address/mask" strings, masking addresses to
 * their network, and turning a set of excluded prefixes into the complementary prefixes that cover
 * every other address. The complement works on addresses written as arrays of single bits, one bit
 * per byte element, split recursively by their leading bit. toRoutesWithExclusionList converts
 * addresses into that form and back.
 */
package tech.zenvirex;

import android.util.Pair;

import androidx.annotation.NonNull;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class IpMath {
    /**
     * Big-endian, which is ByteBuffer's default, so 0x0A000001 gives the bytes 10, 0, 0, 1.
     */
    @NonNull
    public static byte[] toBytes(int i) {
        ByteBuffer b = ByteBuffer.allocate(4);
        b.putInt(i);
        return b.array();
    }

    /*
     * Returns list of routes which is difference between all available routes (list of all possible ip addresses) and routes represented by bits
     */
    @NonNull
    public static byte[][] routesWithBits(int n, @NonNull byte[][] bits) {
        // At zero remaining depth with something excluded, the address itself is excluded.
        if (n == 0 && bits.length != 0) {
            return new byte[][]{};
        } else {
            // With nothing excluded, the whole remaining subtree is one route, shown as an empty
            // suffix; each caller up the recursion adds the bit it branched on in front.
            if (bits.length == 0) {
                byte[][] r = new byte[1][];
                r[0] = new byte[]{};
                return r;
            } else {
                // An empty exclusion covers the whole subtree, so nothing under it is returned.
                for (byte[] b : bits) {
                    if (b.length == 0)
                        return new byte[][]{};
                }

                // Counts first so the exact-size zeros and ones arrays can be allocated before
                // each exclusion is copied without its leading bit.
                int zlen = 0;
                int olen = 0;

                for (byte[] b : bits) {
                    if (b[0] == 0)
                        zlen++;
                    else
                        olen++;
                }
                byte[][] zeros = new byte[zlen][];
                byte[][] ones = new byte[olen][];

                int z = 0;
                int o = 0;

                for (byte[] b : bits) {
                    if (b[0] == 0) {
                        zeros[z] = new byte[b.length - 1];
                        System.arraycopy(b, 1, zeros[z], 0, b.length - 1);
                        z++;
                    } else {
                        ones[o] = new byte[b.length - 1];
                        System.arraycopy(b, 1, ones[o], 0, b.length - 1);
                        o++;
                    }
                }

                // Example with n = 2 and bits {[0,1]}: the ones branch gets no exclusions and
                // returns one empty suffix, giving [1]; the zeros branch recurses on {[1]} and
                // yields [0], giving [0,0]; the result [0,0],[1] is everything except prefix 01.
                byte[][] rz = routesWithBits(n - 1, zeros);
                byte[][] ro = routesWithBits(n - 1, ones);

                byte[][] r = new byte[rz.length + ro.length][];

                for (int i = 0; i < rz.length; i++) {
                    r[i] = new byte[rz[i].length + 1];
                    r[i][0] = 0;
                    System.arraycopy(rz[i], 0, r[i], 1, rz[i].length);
                }

                for (int i = 0; i < ro.length; i++) {
                    r[i + rz.length] = new byte[ro[i].length + 1];
                    r[i + rz.length][0] = 1;
                    System.arraycopy(ro[i], 0, r[i + rz.length], 1, ro[i].length);
                }
                return r;
            }
        }
    }

    /**
     * Entries that fail, such as a bad mask number or an unresolvable host, are dropped without
     * notice, so the result can be shorter than the input; without a slash the mask is the full
     * address width, 32 for IPv4 or 128 for IPv6.
     */
    @NonNull
    public static List<Pair<InetAddress, Integer>> parseRoutes(@NonNull List<String> list) {
        List<Pair<InetAddress, Integer>> result = new ArrayList<>(list.size());

        for (String subnet : list) {
            try {
                int slash = subnet.indexOf('/');

                InetAddress address;
                Integer mask;
                if (slash == -1) {
                    address = InetAddress.getByName(subnet);
                    mask = address.getAddress().length * 8;
                } else {
                    address = InetAddress.getByName(subnet.substring(0, slash));
                    mask = Integer.parseInt(subnet.substring(slash + 1));
                }
                result.add(new Pair<>(address, mask));
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    public static int subnet(int ip, byte netmask) {
        return ip & (-(1 << (32 - netmask)));
    }

    /**
     * Copies the whole bytes before the prefix boundary, masks the byte the boundary falls in, and
     * zeroes the rest; for netmask 20, bytes 0 and 1 are copied, byte 2 is ANDed with -(1 << 4) =
     * 0xF0, and byte 3 becomes 0.
     */
    @NonNull
    public static byte[] subnetBytes(@NonNull byte[] ip, byte netmask) {
        byte[] subnet = new byte[ip.length];
        for (int i = 0; i < ip.length; i++) {
            if (i < netmask / 8) {
                subnet[i] = ip[i];
            } else {
                if (i == netmask / 8) {
                    subnet[i] = (byte) (ip[i] & -(1 << (8 - netmask % 8)));
                } else {
                    subnet[i] = 0;
                }
            }
        }
        return subnet;
    }

    @NonNull
    public static List<Pair<InetAddress, Integer>> toRoutesWithExclusionList(@NonNull List<Pair<InetAddress, Integer>> routes, int ipLength) throws UnknownHostException {

        byte[][] bits = new byte[routes.size()][];
        for (int i = 0; i < routes.size(); i++) {
            bits[i] = new byte[routes.get(i).second];
            for (int j = 0; j < routes.get(i).second; j++) {
                // Reads bit j from byte j / 8, counting from the high bit; the & 1 discards the
                // sign-extended bits of a negative byte.
                bits[i][j] = (byte) ((routes.get(i).first.getAddress()[j / 8] >> (7 - j % 8)) & 1);
            }
        }

        List<Pair<InetAddress, Integer>> result = new ArrayList<>(routes.size());
        byte[][] rts = routesWithBits(ipLength * 8, bits);
        for (byte[] route : rts) {
            byte[] bytes = new byte[ipLength];
            for (int i = 0; i < route.length; i++) {
                // Subtraction binds before the shift, so this is route[i] << (7 - i % 8), which
                // puts path bit 0 at the high end of byte 0.
                bytes[i / 8] |= (route[i] << 7 - (i % 8));
            }
            result.add(new Pair<>(InetAddress.getByAddress(bytes), route.length));
        }
        return result;
    }

}
