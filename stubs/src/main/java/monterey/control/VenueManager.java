/* Stand-in for the outside control plane (no registry serves it): written from this project's callers. */
package monterey.control;

import monterey.venue.management.VenueId;
import monterey.venue.management.VenueOutboundListener;
import monterey.venue.management.jmx.VenueInboundControlToJmx;

/** State of one venue as the control plane sees it, and the way to command it. */
public interface VenueManager {
    VenueId getId();

    TransitionLock mutex();

    VenueInboundControlToJmx getInboundControl();

    VenueOutboundListener getVenueOutboundListener();

    /** Running: added, and not terminated nor failed. */
    boolean isRunning();

    boolean isPlannedTerminating();

    boolean isFailed();

    void setRunning();

    void setPlannedTerminating();

    void setTerminated();

    void setFailed(Exception cause);
}
