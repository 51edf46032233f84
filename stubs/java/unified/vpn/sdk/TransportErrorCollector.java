// Stand-in for the host VPN SDK, which cannot be had here: written from its callers in this project.
package unified.vpn.sdk;

/** Collects a transport's errors for the host; handed to the transport, which this one does not use. */
public class TransportErrorCollector {
}
