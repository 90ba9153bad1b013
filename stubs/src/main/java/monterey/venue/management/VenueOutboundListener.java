/* Stand-in for the outside actor runtime (no registry serves it): written from this project's callers. */
package monterey.venue.management;

/** The venue's own reports to the control plane. */
public interface VenueOutboundListener {
    /** The venue has ended itself cleanly. */
    void onVenueTerminated(VenueId venueId);
}
