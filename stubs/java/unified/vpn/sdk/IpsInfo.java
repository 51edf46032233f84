// Stand-in for the host VPN SDK, which cannot be had here: written from its callers in this project.
package unified.vpn.sdk;

import java.util.List;

public class IpsInfo {
    private final String ip;
    private final List<String> ports;

    public IpsInfo(String ip, List<String> ports) {
        this.ip = ip;
        this.ports = ports;
    }

    public String getIp() {
        return ip;
    }

    @Override
    public String toString() {
        return ip + ports;
    }
}
