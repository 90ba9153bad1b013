/* Stand-in for the outside control plane (no registry serves it): written from this project's callers. */
package monterey.control;

import java.util.Collection;
import java.util.Map;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

/** Where actors go and which broker a venue uses; throws InvalidConfigurationException when there is no choice. */
public interface ReconfigurationPolicy {
    VenueId chooseNewVenue(ActorRef actorRef, VenueId oldVenueId);

    Map<ActorRef, VenueId> chooseNewVenues(Collection<ActorRef> actorRefs, VenueId oldVenueId);

    BrokerId choosePrimaryBroker(VenueId venueId);

    BrokerId chooseNewPrimaryBroker(VenueId venueId, BrokerId oldBrokerId);

    VenueId chooseVenueForNewActor(ActorSpec actorSpec);

    VenueId chooseVenueForNewActor(ActorRef actorRef);
}
