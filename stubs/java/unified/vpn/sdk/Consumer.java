// Stand-in for the host VPN SDK, which cannot be had here: written from its callers in this project.
package unified.vpn.sdk;

public interface Consumer<T> {
    void accept(T value);
}
