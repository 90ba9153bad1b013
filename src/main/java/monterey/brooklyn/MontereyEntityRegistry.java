/*
 * Holds in-memory indexes from venue ids, broker ids and actor refs to their entities, and answers
 * the BrooklynAdapter lookups for their lock managers. Callers keep the three maps current through
 * the add and remove overloads, and every lookup reads those maps. A single-id lookup returns null
 * for an id that is not registered. A bulk lookup returns one entry per distinct input id, in
 * input order, with null for unknown ids. The registry also hands out two named group managers, a
 * reconfiguration policy built over this registry, and an executor built from the management
 * context.
 */
package monterey.brooklyn;

import brooklyn.entity.basic.Entities;
import brooklyn.management.ManagementContext;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import monterey.actor.ActorRef;
import monterey.control.ActorManager;
import monterey.control.BrokerManager;
import monterey.control.BrooklynAdapter;
import monterey.control.GroupManager;
import monterey.control.ReconfigurationPolicy;
import monterey.control.VenueManager;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MontereyEntityRegistry implements BrooklynAdapter {
    
    private static final Logger LOG = LoggerFactory.getLogger(MontereyEntityRegistry.class);

    private final GroupManager venueGroupManager = new GroupManager("venues");
    private final GroupManager brokerGroupManager = new GroupManager("brokers");

    /**
     * Concurrent maps let adds and removes from one thread run alongside lookups from others. They
     * reject null keys and values, so adding with a null id or a null entity throws
     * NullPointerException.
     */
    private final Map<VenueId, Venue> venues = new ConcurrentHashMap<VenueId, Venue>();
    private final Map<BrokerId, MontereyBroker> brokers = new ConcurrentHashMap<BrokerId, MontereyBroker>();
    private final Map<ActorRef, Actor> actors = new ConcurrentHashMap<ActorRef, Actor>();
    
    /**
     * The policy receives this registry while fields are still being initialised. The three maps
     * above are already set at that point, but executorService is assigned only later in the
     * constructor body.
     */
    private final ReconfigurationPolicy defaultReconfigurationPolicy = new DefaultReconfigurationPolicy(this);

    private final ExecutorService executorService;
    
    MontereyEntityRegistry(ManagementContext managementContext) {
        // Every caller of getExecutor shares this one instance, created when the registry is.
        executorService = new ExecutorServiceDelegator(managementContext);
    }
    
    public GroupManager getVenueGroupManager() {
        return venueGroupManager;
    }

    public GroupManager getBrokerGroupManager() {
        return brokerGroupManager;
    }

    public VenueManager lookupVenueManager(VenueId venueId) {
        Venue venue = venues.get(venueId);
        // Returns null both for an unregistered venue and for a venue whose lock manager is null.
        return venue != null ? venue.getVenueLockManager() : null;
    }
    
    public BrokerManager lookupBrokerManager(BrokerId brokerId) {
        MontereyBroker broker = brokers.get(brokerId);
        return broker != null ? broker.getBrokerLockManager() : null;
    }

    public ActorManager lookupActorManager(ActorRef actorRef) {
        Actor actor = actors.get(actorRef);
        return actor != null ? actor.getActorLockManager() : null;
    }

    /**
     * A LinkedHashMap keeps the caller's order. Unknown refs still get an entry with a null value,
     * and a ref that appears twice collapses into a single entry.
     */
    public Map<ActorRef, ActorManager> lookupActorManagers(Collection<ActorRef> actorRefs) {
        Map<ActorRef, ActorManager> result = new LinkedHashMap<ActorRef, ActorManager>();
        for (ActorRef actorRef : actorRefs) {
            result.put(actorRef, lookupActorManager(actorRef));
        }
        return result;
    }

    public Map<VenueId, VenueManager> lookupVenueManagers(Collection<VenueId> venueIds) {
        Map<VenueId, VenueManager> result = new LinkedHashMap<VenueId, VenueManager>();
        for (VenueId venueId : venueIds) {
            result.put(venueId, lookupVenueManager(venueId));
        }
        return result;
    }

    public Map<BrokerId, BrokerManager> lookupBrokerManagers(Collection<BrokerId> brokerIds) {
        Map<BrokerId, BrokerManager> result = new LinkedHashMap<BrokerId, BrokerManager>();
        for (BrokerId brokerId : brokerIds) {
            result.put(brokerId, lookupBrokerManager(brokerId));
        }
        return result;
    }
    
    public Map<ActorRef, Actor> lookupAllActors() {
        // Returns a copy, so later adds and removes do not show in it. The copy keeps whatever
        // order the concurrent map iterates in, not insertion order.
        return ImmutableMap.copyOf(actors);
    }


    public Map<VenueId, Venue> lookupAllVenues() {
        return ImmutableMap.copyOf(venues);
    }


    public Map<BrokerId, MontereyBroker> lookupAllBrokers() {
        return ImmutableMap.copyOf(brokers);
    }
    
    public Map<ActorRef, ActorManager> lookupAllActorManagers() {
        // Built from the live map, whose iteration tolerates concurrent change, so an entry added
        // or removed during the loop may or may not appear.
        Map<ActorRef, ActorManager> result = new LinkedHashMap<ActorRef, ActorManager>(actors.size());
        for (Map.Entry<ActorRef, Actor> entry : actors.entrySet()) {
            result.put(entry.getKey(), entry.getValue().getActorLockManager());
        }
        return Collections.unmodifiableMap(result);
    }
    
    public Map<VenueId, VenueManager> lookupAllVenueManagers() {
        Map<VenueId, VenueManager> result = new LinkedHashMap<VenueId, VenueManager>(venues.size());
        for (Map.Entry<VenueId, Venue> entry : venues.entrySet()) {
            result.put(entry.getKey(), entry.getValue().getVenueLockManager());
        }
        return Collections.unmodifiableMap(result);
    }
    
    public Map<BrokerId, BrokerManager> lookupAllBrokerManagers() {
        Map<BrokerId, BrokerManager> result = new LinkedHashMap<BrokerId, BrokerManager>(brokers.size());
        for (Map.Entry<BrokerId, MontereyBroker> entry : brokers.entrySet()) {
            // A LinkedHashMap accepts null values, so a broker whose lock manager has not been
            // created yet appears here with null. Such a broker is one built without the
            // four-argument constructor and before management starts.
            result.put(entry.getKey(), entry.getValue().getBrokerLockManager());
        }
        return Collections.unmodifiableMap(result);
    }
    
    public Collection<BrokerId> lookupAllBrokerIds() {
        // Returns an immutable snapshot of the ids registered at the moment of the call.
        return ImmutableSet.copyOf(brokers.keySet());
    }

    public Collection<VenueId> lookupAllVenueIds() {
        return ImmutableSet.copyOf(venues.keySet());
    }

    public Collection<ActorRef> lookupAllActorRefs() {
        return ImmutableSet.copyOf(actors.keySet());
    }
    
    public ExecutorService getExecutor() {
        return executorService;
    }
    
    public ReconfigurationPolicy getReconfigurationPolicy() {
        return defaultReconfigurationPolicy;
    }
    
    public Venue lookupVenue(VenueId venueId) {
        return venues.get(venueId);
    }
    
    public Actor lookupActor(ActorRef actorRef) {
        return actors.get(actorRef);
    }
    
    public void add(VenueId venueId, Venue venue) {
        LOG.debug("MontereyEntityRegistry: adding venue {}; {}", venueId, venue);
        // A second add with the same id replaces the earlier venue without any error.
        venues.put(venueId, venue);
    }
    
    public void add(BrokerId brokerId, MontereyBroker broker) {
        LOG.debug("MontereyEntityRegistry: adding broker {}; {}", brokerId, broker);
        brokers.put(brokerId, broker);
    }

    public void add(ActorRef actorRef, Actor actor) {
        LOG.debug("MontereyEntityRegistry: adding actor {}; {}", actorRef, actor);
        actors.put(actorRef, actor);
    }
    
    public void remove(VenueId venueId) {
        LOG.debug("MontereyEntityRegistry: removing venue {}", venueId);
        // Only drops the mapping. Unlike actor removal, the venue entity is not unmanaged here.
        venues.remove(venueId);
    }
    
    public void remove(BrokerId brokerId) {
        LOG.debug("MontereyEntityRegistry: removing broker {}", brokerId);
        brokers.remove(brokerId);
    }

    /** The actor has ended, so its entity leaves management (and the network's actors group). */
    public void remove(ActorRef actorRef) {
        LOG.debug("MontereyEntityRegistry: removing actor {}", actorRef);
        Actor actor = actors.remove(actorRef);
        // An unknown ref makes remove return null, so nothing is unmanaged and the call does
        // nothing beyond logging.
        if (actor != null) Entities.unmanage(actor);
    }
}
