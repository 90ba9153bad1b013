/*
 * Lists the status values a network can report.
 */
package monterey.brooklyn;

public class MontereyNetworkStatus {

    public enum NetworkStatus {
        STARTING,
        RUNNING,
        NO_VENUES,
        NO_BROKERS,
        NO_NETWORK,
        STOPPING,
        STOPPED
    }
}
