/* Stand-in for the outside control plane (no registry serves it): written from this project's callers. */
package monterey.control;

import monterey.actor.ActorRef;
import monterey.venue.management.VenueId;

public interface ActorManager {
    ActorRef getActorRef();

    TransitionLock mutex();

    /** The venue the actor is in, or null when it is in none. */
    VenueId getVenueId();

    void setVenueId(VenueId venueId);
}
