// Stand-in for the host VPN SDK, which cannot be had here: written from its callers in this project.
package unified.vpn.sdk;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's own side of the tunnel, which the SDK's VPN service would be. The tun device is not
 * rebuilt: establish opens a plain file where the device would be.
 */
public class VpnHost implements VpnTunFactory, SocketProtector {
    private final File tunFile;
    private final List<Integer> protectedFds = new CopyOnWriteArrayList<>();
    private volatile VpnTunParams establishedParams;
    private volatile ParcelFileDescriptor tun;

    public VpnHost(Context context) {
        tunFile = new File(context.getCacheDir(), "tun");
    }

    @Override
    public VpnTunParams createVpnTunParams(VpnServiceCredentials credentials) {
        return new VpnTunParams();
    }

    @Override
    public ParcelFileDescriptor establish(VpnTunParams vpnTunParams) throws VpnException {
        try {
            tun = ParcelFileDescriptor.open(tunFile,
                    ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
        } catch (IOException e) {
            throw new VpnException(e);
        }
        establishedParams = vpnTunParams;
        return tun;
    }

    @Override
    public int getExistingFd() throws WrongStateException {
        ParcelFileDescriptor current = tun;
        if (current == null) {
            throw new WrongStateException("No tun has been established");
        }
        return current.getFd();
    }

    @Override
    public boolean protect(int fd) {
        protectedFds.add(fd);
        return true;
    }

    public VpnTunParams getEstablishedParams() {
        return establishedParams;
    }

    public List<Integer> getProtectedFds() {
        return protectedFds;
    }
}
