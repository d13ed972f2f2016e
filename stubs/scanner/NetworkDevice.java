// Stand-in for the LAN-scan Flutter plugin (a pub package, served by no Maven registry):
// one host the scan found.
package scanner;

public final class NetworkDevice {
    public final String ipAddress;
    public final String hardwareAddress;
    public final String deviceName;
    public final boolean reachable;

    public NetworkDevice(String ipAddress, String hardwareAddress, String deviceName, boolean reachable) {
        this.ipAddress = ipAddress;
        this.hardwareAddress = hardwareAddress;
        this.deviceName = deviceName;
        this.reachable = reachable;
    }
}
