/*
 * Builds Guava predicates for filtering entities and locations by type, by location containment,
 * by actor implementation class, by location id and by actor venue. The venue and location-id
 * predicates are named Serializable classes; the rest are anonymous and capture their arguments.
 * Each predicate's toString names its test and argument, which shows up in the trace logging of
 * inLocation.
 */
package monterey.brooklyn;

import brooklyn.entity.Entity;
import brooklyn.location.Location;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import java.io.Serializable;
import java.util.Collection;

import javax.annotation.Nullable;

import monterey.actor.ActorSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EntityPredicates {

    /**
     * Matches only Actor entities whose VENUE_ID attribute equals venueId; a null entity or an
     * unset attribute gives false.
     */
    private static class ActorInVenuePredicate implements Predicate<Entity>, Serializable {
        private static final long serialVersionUID = 7822826855964211523L;
        private final String venueId;

        ActorInVenuePredicate(String venueId) {
            this.venueId = venueId;
        }

        @Override
        public boolean apply(@Nullable Entity e) {
            if (e instanceof Actor && venueId.equals(e.getAttribute(Actor.VENUE_ID))) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            return "isActorInVenue(" + venueId + ")";
        }
    }

    private static class LocationIdEqualToPredicate implements Predicate<Location>, Serializable {
        private static final long serialVersionUID = -6051940471150555581L;
        private final String id;

        LocationIdEqualToPredicate(String id) {
            this.id = id;
        }

        @Override
        public boolean apply(Location input) {
            // A null location gives false rather than throwing; only the id strings are compared,
            // not the location objects.
            if (input != null && input.getId().equals(id))
                return true;
            return false;
        }

        @Override
        public String toString() {
            return "idEqualTo(" + id + ")";
        }
    }

    protected static final Logger LOG = LoggerFactory.getLogger(EntityPredicates.class);

    public static Predicate<Object> instanceOf(Class<?> clazz) {
        return Predicates.instanceOf(clazz);
    }

    /**
     * An entity matches only when it has at least one location and every one of its locations lies
     * within loc, e.g. an entity with two sublocations of loc matches, but one outside loc makes
     * it fail.
     */
    public static Predicate<Entity> inLocation(final Location loc) {
        return new Predicate<Entity>() {
            @Override
            public boolean apply(Entity entity) {
                boolean result;
                Collection<Location> entityLocs = entity.getLocations();
                // An entity without locations is treated as not in loc, though
                // containsAllLocations would have returned true for an empty collection.
                if (entityLocs.isEmpty()) {
                    result = false;
                } else {
                    result = containsAllLocations(entityLocs);
                }
                // The guard avoids building the argument array when trace logging is off.
                if (LOG.isTraceEnabled())
                    LOG.trace("{} checking entity {}: {}", new Object[] { this, entity, result });
                return result;
            }

            @Override
            public String toString() {
                return "IsInLocation(" + loc.getName() + ")";
            }
            
            private boolean containsAllLocations(Collection<? extends Location> sublocs) {
                for (Location subloc : sublocs) {
                    if (!loc.containsLocation(subloc)) return false;
                }
                return true;
            }
        };
    }
    
    /** Returns a predicate that checks if an entity is an actor of the given type */
    public static Predicate<Entity> ofActorType(final Class<? extends monterey.actor.Actor> clazz) {
        return new Predicate<Entity>() {
            @Override
            public boolean apply(Entity entity) {
                // Non-actors and actors without an ActorSpec never match; otherwise the spec's
                // type string must equal the class's canonical name, so a nested actor class must
                // be recorded with dots, not with the binary name's dollar sign.
                if (!(entity instanceof Actor)) return false;
                Actor actor = (Actor)entity;
                ActorSpec actorSpec = actor.getConfig(Actor.ACTOR_SPEC.getConfigKey());
                if (actorSpec == null) {
                   return false; 
                } else if (actorSpec.getType().equals(clazz.getCanonicalName())) {
                    return true;
                } else return false;
            }
            
            @Override
            public String toString() {
                return "IsActorType(" + clazz.getName() + ")";
            }
        };
    }

    /** Gives a predicate to check if the location is equal to the given location,
     * by comparing just the ID.
     */
    public static Predicate<Location> locationIdEqualTo(String id) {
        return new LocationIdEqualToPredicate(id);
    }

    public static Predicate<Entity> actorInVenue(String venueId) {
        return new ActorInVenuePredicate(venueId);
    }
}
