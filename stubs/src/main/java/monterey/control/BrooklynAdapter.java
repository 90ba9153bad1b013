/* Stand-in for the outside control plane (no registry serves it): written from this project's callers. */
package monterey.control;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import monterey.actor.ActorRef;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

/** What the transitions see of the managing framework: the managers of venues, brokers and actors. */
public interface BrooklynAdapter {
    GroupManager getVenueGroupManager();

    GroupManager getBrokerGroupManager();

    VenueManager lookupVenueManager(VenueId venueId);

    BrokerManager lookupBrokerManager(BrokerId brokerId);

    ActorManager lookupActorManager(ActorRef actorRef);

    Map<ActorRef, ActorManager> lookupActorManagers(Collection<ActorRef> actorRefs);

    Map<VenueId, VenueManager> lookupVenueManagers(Collection<VenueId> venueIds);

    Map<BrokerId, BrokerManager> lookupBrokerManagers(Collection<BrokerId> brokerIds);

    Map<ActorRef, ActorManager> lookupAllActorManagers();

    Map<VenueId, VenueManager> lookupAllVenueManagers();

    Map<BrokerId, BrokerManager> lookupAllBrokerManagers();

    Collection<BrokerId> lookupAllBrokerIds();

    Collection<VenueId> lookupAllVenueIds();

    Collection<ActorRef> lookupAllActorRefs();

    ExecutorService getExecutor();

    ReconfigurationPolicy getReconfigurationPolicy();

    /** Forgets an actor that has ended. */
    void remove(ActorRef actorRef);
}
