// Stand-in for the host VPN SDK, which cannot be had here: written from its callers in this project.
package unified.vpn.sdk;

import android.os.ParcelFileDescriptor;

public interface VpnTunFactory {
    VpnTunParams createVpnTunParams(VpnServiceCredentials credentials);

    /** Opens the tun that the params describe; null when the host refuses it. */
    ParcelFileDescriptor establish(VpnTunParams vpnTunParams) throws VpnException;

    int getExistingFd() throws WrongStateException;
}
