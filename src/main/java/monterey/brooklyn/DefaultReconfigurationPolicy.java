/*
 * Picks venues for actors and primary brokers for venues by walking the registry's id lists in
 * round-robin order and skipping any contender that a per-call filter rejects. Venue choices share
 * the venuePosition cursor and broker choices share brokerPosition, so placing a new actor also
 * moves where the next relocation starts looking. Each choice builds a Guava Function as its
 * filter and hands it to doChooseRoundRobin. That method throws InvalidConfigurationException when
 * the registry has no ids or none pass the filter.
 */
package monterey.brooklyn;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.control.BrokerManager;
import monterey.control.InvalidConfigurationException;
import monterey.control.ReconfigurationPolicy;
import monterey.control.VenueManager;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultReconfigurationPolicy implements ReconfigurationPolicy{

    private static final Logger LOG = LoggerFactory.getLogger(DefaultReconfigurationPolicy.class);

    private final MontereyEntityRegistry registry;
    /**
     * Index of the next venue to inspect, shared by relocation and new-actor placement; it is
     * reduced modulo the list size before use, so it stays in range if venues disappear.
     */
    private AtomicInteger venuePosition = new AtomicInteger(0);
    private AtomicInteger brokerPosition = new AtomicInteger(0);
    private Random random = new Random();
    
    public DefaultReconfigurationPolicy(MontereyEntityRegistry registry) {
        this.registry = registry;
    }

    @Override
    public VenueId chooseNewVenue(ActorRef actorRef, VenueId oldVenueId) {
        VenueId result = doChooseNewVenue(actorRef, oldVenueId);
        LOG.debug("DefaultReconfigurationPolicy: chosen new venues for actor {}: old venue {}; new {}", new Object[]{actorRef, oldVenueId, result});
        return result;
    }
    
    @Override
    public Map<ActorRef, VenueId> chooseNewVenues(Collection<ActorRef> actorRefs, VenueId oldVenueId) {
        Map<ActorRef, VenueId> result = new LinkedHashMap<ActorRef, VenueId>();
        for (ActorRef actorRef : actorRefs) {
            result.put(actorRef, this.chooseNewVenue(actorRef, oldVenueId));
        }
        LOG.debug("DefaultReconfigurationPolicy: chosen new venues for actors: old venue {}; new {}", oldVenueId, result);
        return result;
    }
    
    private VenueId doChooseNewVenue(ActorRef actorRef, final VenueId oldVenueId) {
        //TODO more sophisticated configuration, round-robin over something other then venues?
        //this implementation just assigns the new venue in round-robin
        LOG.debug("choose new venue for {} in {}\n", actorRef.getId(), oldVenueId.getId());
        // Rejects the venue being left, and any venue that is not running or is planned to
        // terminate, so an actor is never moved onto a venue about to go away.
        Function<VenueId, Boolean> isRunning = new Function<VenueId, Boolean>(){
            @Override
            public Boolean apply(VenueId input) {
                if (input.equals(oldVenueId)) return false;
                VenueManager venue = registry.lookupVenueManager(input);
                if (venue.isRunning() && !venue.isPlannedTerminating()) return true; else return false;
            }
        };
        return doChooseRoundRobin(registry.lookupAllVenueIds(), venuePosition, isRunning);
    }

    @Override
    public BrokerId choosePrimaryBroker(VenueId venueId) {
        LOG.debug("choose primary broker for venue {}", venueId.getId());
        // Any running broker is accepted here, with no broker excluded.
        Function<BrokerId, Boolean> isRunning = new Function<BrokerId, Boolean>(){
            @Override
            public Boolean apply(BrokerId input) {
                BrokerManager broker = registry.lookupBrokerManager(input);
                return broker.isRunning();
            }
        };
        return doChooseRoundRobin(registry.lookupAllBrokerIds(), brokerPosition, isRunning);
    }
    
    @Override
    public BrokerId chooseNewPrimaryBroker(VenueId venueId, final BrokerId oldBrokerId) {
        LOG.debug("choose new primary broker for venue {}, was {}", venueId.getId(), oldBrokerId.getUrl());
        // Same as choosePrimaryBroker but also rejects the broker being replaced, so a venue
        // always gets a different broker or an exception.
        Function<BrokerId, Boolean> isRunning = new Function<BrokerId, Boolean>(){
            @Override
            public Boolean apply(BrokerId input) {
                BrokerManager broker = registry.lookupBrokerManager(input);
                if (!input.equals(oldBrokerId) && broker.isRunning()) return true; else return false;
            }
        };
        return doChooseRoundRobin(registry.lookupAllBrokerIds(), brokerPosition, isRunning);
    }


    @Override
    public VenueId chooseVenueForNewActor(ActorSpec actorSpec) {
        //TODO more sophisticated configuration?
        return doChooseVenueForNewActor(actorSpec.getId());
    }

    @Override
    public VenueId chooseVenueForNewActor(ActorRef actorRef) {
        //TODO more sophisticated configuration?
        return doChooseVenueForNewActor(actorRef.getId());
    }

    private VenueId doChooseVenueForNewActor(String actorId) {
        LOG.debug("choose venue for new actor id {}", actorId);
        // Unlike relocation, no venue is excluded and a venue planned to terminate still qualifies
        // if it is running.
        Function<VenueId, Boolean> isRunning = new Function<VenueId, Boolean>(){
            @Override
            public Boolean apply(VenueId input) {
                VenueManager venue = registry.lookupVenueManager(input);
                return venue.isRunning();
            }
        };
        return doChooseRoundRobin(registry.lookupAllVenueIds(), venuePosition, isRunning);
    }


       
    /**
     * Returns the first contender accepted by valid, starting at position modulo the contender
     * count and inspecting each contender at most once.
     */
    private <T> T doChooseRoundRobin(Collection<T> lookup, AtomicInteger position, Function<T, Boolean> valid) {
        if (lookup.isEmpty()) throw new InvalidConfigurationException("Chooser failed (Round-robin), no contenders available");
        // Copied into a list for index access; the round-robin order follows the registry
        // collection's iteration order.
        List<T> all = new ArrayList<T>(lookup);
        int cycle = position.get() % all.size();
        for (int checked = 0; checked < all.size(); checked++) {
            T contenderId = all.get(cycle);
            cycle = (cycle + 1) % all.size();
            // The cursor moves past every inspected contender, rejected ones included, e.g. three
            // ids with position 1, where id 1 is rejected and id 2 accepted, returns id 2 and
            // leaves the position at 0.
            position.set(cycle);
            if (valid.apply(contenderId)) {
                LOG.debug("DefaultReconfigurationPolicy: chose new: {}; {} available", contenderId, all.size());
                return contenderId;
            }
        }
        // no contender passed the check
        LOG.debug("DefaultReconfigurationPolicy: Round-robin chooser failed; throwing InvalidConfigurationExceptiom; inspected {}", all);    
        throw new InvalidConfigurationException("Chooser failed (Round-robin) to find appropriate id");
    }
    
    @SuppressWarnings("unused")
    private <T> T doChooseRandom(Collection<T> lookup, Function<T, Boolean> valid) {
        List<T> all = Lists.newArrayList(lookup);
        while (!all.isEmpty()) {
            T contenderId = all.get(random.nextInt(all.size()));
            if (valid.apply(contenderId)) {
                LOG.debug("DefaultReconfigurationPolicy: chose new: {}; {} available", contenderId, all.size());
                return contenderId;
            }
            all.remove(contenderId);
        }
        LOG.debug("DefaultReconfigurationPolicy: Random chooser failed; throwing InvalidConfigurationExceptiom; inspected {}", all);    
        throw new InvalidConfigurationException("Chooser failed (Random) to find appropriate id");
    }
    

}
