/* Stand-in for the outside control plane (no registry serves it): written from this project's callers. */
package monterey.control;

import monterey.venue.management.BrokerId;

public interface BrokerManager {
    BrokerId getId();

    boolean isRunning();

    TransitionLock mutex();
}
