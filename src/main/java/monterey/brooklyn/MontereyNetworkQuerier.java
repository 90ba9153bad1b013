package monterey.brooklyn;

import brooklyn.entity.Entity;
import brooklyn.location.Location;
import brooklyn.util.JavaGroovyEquivalents;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import groovy.lang.Closure;

import java.util.List;
import java.util.Map;

import monterey.actor.ActorRef;

class MontereyNetworkQuerier {

    private final MontereyNetwork montereyNetwork;
    
    public MontereyNetworkQuerier(MontereyNetwork montereyNetwork) {
        this.montereyNetwork = montereyNetwork;
    }
    
    /** 
     * Returns a nested map, where the first-level keys are those actors who send messages.
     * The second-level keys are those actors who receive messages from the respective keys.
     * The second-level values is the attribute value for that actor (must be the {@link ActorRef} of the source for now).
     */
    public Map<ActorRef, Map<ActorRef, Object>> lookupActorUsageBySource(String sensorName) {
        // The sensor name is split on '.' so that "a.b.c" is looked up as the parts [a, b, c]; an
        // empty name gives a single empty part.
        List<String> sensorNameParts = ImmutableList.copyOf(Splitter.on('.').split(sensorName));
        Map<ActorRef, Map<ActorRef, Object>> result = Maps.newLinkedHashMap();
        for (Entity actor : montereyNetwork.getActors().getMembers()) {
            ActorRef recipient = ((Actor)actor).getActorRef();
            // Assumes the attribute is a map keyed by sending actor; an actor without it (counting
            // disabled or not yet published) is skipped, and any other type fails the cast.
            Map<ActorRef, Long> receiptCounts = (Map<ActorRef, Long>) 
                    ((Actor)actor).getAttributeByNameParts(sensorNameParts);
            if (receiptCounts == null) continue;
            for (ActorRef source : receiptCounts.keySet()) {
                // Groups by sender: each source gets one inner map, created the first time that
                // source is seen, in encounter order.
                Map<ActorRef, Object> fromsource = result.get(source);
                if (fromsource == null) {
                    fromsource = Maps.newLinkedHashMap();
                    result.put(source, fromsource);
                }
                
                // The stored value is the source ref itself, not its count, as the method javadoc
                // says.
                fromsource.put(recipient, source);
            }
        }
        return result;
    }
    
    public Map<Actor, Object> lookupAttributeOfAllActors(String sensorName) {
        return lookupAttributeOfAllActors(sensorName, Predicates.alwaysTrue());
    }
    
    public Map<Actor, Object> lookupAttributeOfAllActors(String sensorName, Closure<Boolean> actorFilter) {
        return lookupAttributeOfAllActors(sensorName, JavaGroovyEquivalents.toPredicate(actorFilter));
    }
    
    /**
     * Actors rejected by the filter are left out; accepted actors with no such attribute still
     * appear, mapped to null.
     */
    public Map<Actor, Object> lookupAttributeOfAllActors(String sensorName, Predicate<? super Actor> actorFilter) {
        List<String> sensorNameParts = ImmutableList.copyOf(Splitter.on('.').split(sensorName));
        Map<Actor, Object> result = Maps.newLinkedHashMap();
        for (Entity actor : montereyNetwork.getActors().getMembers()) {
            if (actorFilter.apply((Actor)actor)) {
                Object val = ((Actor)actor).getAttributeByNameParts(sensorNameParts);
                result.put((Actor)actor, val);
            }
        }
        return result;
    }
    
    public Map<Actor, Venue> lookupVenueOfAllActors() {
        Map<Actor, Venue> result = Maps.newLinkedHashMap();
        for (Entity actor : montereyNetwork.getActors().getMembers()) {
            // A venue not yet set on the actor is stored as null, so every actor is always present
            // in the result.
            Venue venue = (Venue) actor.getAttribute(Actor.CONTAINER);
            result.put((Actor)actor, venue);
        }
        return result;
    }
    
    public Map<Venue, Location> lookupLocationOfAllVenues() {
        Map<Venue, Location> result = Maps.newLinkedHashMap();
        for (Venue venue : montereyNetwork.getVenues()) {
            // FIXME more robust strategy if there are multiple
            Location location = Iterables.get(venue.getLocations(), 0, null);
            result.put(venue, location);
        }
        return result;
    }
}
