/*
 * Attaches to the network and listens for FAILED from any entity. When a venue reports true, it
 * scans every actor in the network's registry and marks down those whose VENUE_ID matches. The
 * subscription is made in setEntity, so nothing happens until the policy is attached.
 */
package monterey.brooklyn.policy;

import brooklyn.entity.basic.EntityLocal;
import brooklyn.entity.trait.Startable;
import brooklyn.event.SensorEvent;
import brooklyn.event.SensorEventListener;
import brooklyn.policy.basic.AbstractPolicy;

import monterey.brooklyn.Actor;
import monterey.brooklyn.MontereyEntityRegistry;
import monterey.brooklyn.MontereyNetwork;
import monterey.brooklyn.Venue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * When a venue is found failed, marks each actor that the network's current registry places there
 * as failed on its entity (service up false). The policy is added to the network.
 */
public class ActorFailureDetectionPolicy extends AbstractPolicy {

    private static final Logger LOG = LoggerFactory.getLogger(ActorFailureDetectionPolicy.class);

    @Override
    public void setEntity(EntityLocal entity) {
        super.setEntity(entity);
        // A null producer subscribes to FAILED from every entity, not only from the network's
        // children.
        subscribe(null, Venue.FAILED, new SensorEventListener<Boolean>() {
            @Override public void onEvent(SensorEvent<Boolean> event) {
                // Only a true value acts; false or null is ignored.
                if (Boolean.TRUE.equals(event.getValue())) {
                    // The source is cast to Venue, so FAILED published by any other entity type
                    // throws here.
                    onVenueFailed(((Venue) event.getSource()).getVenueId());
                }
            }
        });
    }

    private void onVenueFailed(String venueId) {
        // entity must be the MontereyNetwork this policy was added to.
        MontereyEntityRegistry registry = ((MontereyNetwork) entity).getMontereyEntityRegistry();
        for (Actor actor : registry.lookupAllActors().values()) {
            // An actor with a null VENUE_ID never matches. Only SERVICE_UP changes; VENUE_ID and
            // CONTAINER are left alone, so the actor still shows the failed venue.
            if (venueId.equals(actor.getAttribute(Actor.VENUE_ID))) {
                LOG.warn("Actor {} failed with its venue {}", actor.getActorId(), venueId);
                ((EntityLocal) actor).setAttribute(Startable.SERVICE_UP, false);
            }
        }
    }
}
