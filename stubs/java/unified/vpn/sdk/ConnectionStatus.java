// Stand-in for the host VPN SDK, which cannot be had here: written from its callers in this project.
package unified.vpn.sdk;

import android.os.Bundle;

import java.util.List;

public class ConnectionStatus {
    private final List<IpsInfo> successInfo;
    private final List<IpsInfo> failInfo;
    private final String transport;

    public ConnectionStatus(List<IpsInfo> successInfo, List<IpsInfo> failInfo, String transport,
            String protocol, String version, ConnectionAttemptId attemptId, Bundle extras,
            String domain, String details) {
        this.successInfo = successInfo;
        this.failInfo = failInfo;
        this.transport = transport;
    }

    public List<IpsInfo> getSuccessInfo() {
        return successInfo;
    }

    public List<IpsInfo> getFailInfo() {
        return failInfo;
    }

    @Override
    public String toString() {
        return transport + " connected " + successInfo + " failed " + failInfo;
    }
}
