/*
 * Implements the actor entity. Its identity comes from ACTOR_ID, and its placement shows on the
 * VENUE_ID, CONTAINER and SERVICE_UP sensors, which only the inner manager's setVenueId writes.
 * move does not change those sensors itself: it hands migration to the ancestor MontereyNetwork,
 * so placement changes arrive through the manager. Metrics rows from the venue come in through
 * onMetricsChanged and overwrite the message sensors.
 */
package monterey.brooklyn;

import brooklyn.entity.Entity;
import brooklyn.entity.basic.AbstractEntity;
import brooklyn.entity.trait.Startable;

import com.google.common.collect.Maps;

import java.util.Map;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

import monterey.actor.ActorRef;
import monterey.control.ActorManager;
import monterey.control.TransitionLock;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.VenueId;

public class ActorImpl extends AbstractEntity implements Actor {

    /**
     * Transient, so it is not serialized with the entity; when null it is rebuilt by
     * getActorLockManager, with a fresh lock.
     */
    private transient volatile ActorManager actorLockManager;

    public ActorImpl() {
    }

    public ActorImpl(Map flags, Entity parent) {
        super(flags, parent);
    }

    @Override
    public String getActorId() {
        return getConfig(ACTOR_ID);
    }

    @Override
    public ActorRef getActorRef() {
        // A new reference object is built from the id on each call.
        return new BasicActorRef(getActorId());
    }

    @Override
    public String getContainerId() {
        return getAttribute(VENUE_ID);
    }

    @Override
    public void move(Entity destination) {
        // The source is the actor's current VENUE_ID. destination must be a Venue entity, or the
        // cast throws ClassCastException.
        findMontereyNetwork().execActorMigrationTransition(getActorRef(), new VenueId(getContainerId()),
                new VenueId(((Venue) destination).getVenueId()));
    }

    @Override
    public synchronized ActorManager getActorLockManager() {
        // The method is synchronized, so concurrent first callers share one manager and therefore
        // one lock.
        if (actorLockManager == null) actorLockManager = new ActorLockManager();
        return actorLockManager;
    }

    @Override
    public void onMetricsChanged(Map<String, Object> metrics) {
        // A missing key sets the sensor to null; a value of another type fails the Long cast.
        setAttribute(MESSAGES_RECEIVED, (Long) metrics.get("messagesReceived"));
        setAttribute(MESSAGES_SENT, (Long) metrics.get("messagesSent"));
        // Absent unless the venue counts message sources. Without it, the earlier
        // MESSAGE_SOURCE_COUNTS value is kept.
        TabularData sources = (TabularData) metrics.get("messageSourceCounts");
        if (sources != null) {
            Map<ActorRef, Long> counts = Maps.newLinkedHashMap();
            for (Object row : sources.values()) {
                // Each row's source id becomes a ref. The linked map keeps the table's iteration
                // order, and a repeated source overwrites its earlier count.
                counts.put(new BasicActorRef((String) ((CompositeData) row).get("source")), (Long) ((CompositeData) row).get("count"));
            }
            setAttribute(MESSAGE_SOURCE_COUNTS, counts);
        }
    }

    /**
     * Searched for on each call, not cached.
     */
    private MontereyNetwork findMontereyNetwork() {
        return Entities2.findAncestor(this, MontereyNetwork.class);
    }

    /** The actor's side of the control plane: its lock, and the venue it is in. */
    private class ActorLockManager implements ActorManager {
        /**
         * One lock per manager, so one lock per actor for as long as the manager lives.
         */
        private final TransitionLock mutex = new TransitionLock(this);

        @Override public ActorRef getActorRef() {
            return ActorImpl.this.getActorRef();
        }
        @Override public TransitionLock mutex() {
            return mutex;
        }
        @Override public VenueId getVenueId() {
            String venueId = getContainerId();
            return (venueId != null) ? new VenueId(venueId) : null;
        }
        @Override public void setVenueId(VenueId venueId) {
            // A null id clears CONTAINER and VENUE_ID and sets SERVICE_UP false. A non-null id
            // looks the venue entity up through the network.
            setAttribute(CONTAINER, (venueId != null) ? findMontereyNetwork().getVenue(venueId) : null);
            setAttribute(VENUE_ID, (venueId != null) ? venueId.getId() : null);
            setAttribute(Startable.SERVICE_UP, venueId != null);
        }
        @Override public String toString() {
            return "ActorManager(" + getActorId() + ")";
        }
    }
}
