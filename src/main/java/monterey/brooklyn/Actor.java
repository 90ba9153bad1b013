/*
 * Declares the actor entity's contract: config keys filled from creation flags, sensors for the
 * venue the actor sits in and for its message counts, and accessors for its id, reference and
 * control-plane manager. ActorImpl supplies the behaviour. Extending Movable lets a load balancer
 * move the actor between containers. IMMOVABLE and CONTAINER reuse Movable's own keys, so the
 * balancer reads the same ones.
 */
package monterey.brooklyn;

import brooklyn.config.ConfigKey;
import brooklyn.entity.proxying.ImplementedBy;
import brooklyn.event.basic.BasicAttributeSensor;
import brooklyn.event.basic.BasicAttributeSensorAndConfigKey;
import brooklyn.event.basic.BasicConfigKey;
import brooklyn.policy.loadbalancing.BalanceableContainer;
import brooklyn.policy.loadbalancing.Movable;
import brooklyn.util.flags.SetFromFlag;

import java.util.List;
import java.util.Map;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.control.ActorManager;

/**
 * An actor of the network; its VENUE_ID and CONTAINER name the venue it is in.
 */
@ImplementedBy(ActorImpl.class)
public interface Actor extends Movable {

    /**
     * The key from which the actor's identity is derived: getActorId returns it and getActorRef
     * wraps it.
     */
    @SetFromFlag("actorId")
    public static final ConfigKey<String> ACTOR_ID = new BasicConfigKey<String>(String.class, "monterey.actor.actorId", "The id of the actor");

    /**
     * Both a config key and an attribute sensor, so the spec given as the actorSpec flag at
     * creation can also be read as an attribute.
     */
    @SetFromFlag("actorSpec")
    public static final BasicAttributeSensorAndConfigKey<ActorSpec> ACTOR_SPEC = new BasicAttributeSensorAndConfigKey<ActorSpec>(
            ActorSpec.class, "monterey.actor.actorSpec", "The spec the actor was created from");

    @SetFromFlag("description")
    public static final ConfigKey<String> DESCRIPTION = new BasicConfigKey<String>(String.class, "monterey.actor.description", "Description of the actor");

    /**
     * The same key object as Movable.IMMOVABLE, so a flag set here is the one the load-balancing
     * code sees.
     */
    @SetFromFlag("immovable")
    public static final ConfigKey<Boolean> IMMOVABLE = Movable.IMMOVABLE;

    /**
     * Written only by the actor manager's setVenueId, together with CONTAINER and SERVICE_UP. It
     * is null while the actor is in no venue, and getContainerId reads it.
     */
    public static final BasicAttributeSensor<String> VENUE_ID = new BasicAttributeSensor<String>(String.class, "monterey.actor.venueId",
            "The id of the venue the actor is in");

    public static final BasicAttributeSensor<BalanceableContainer> CONTAINER = Movable.CONTAINER;

    /**
     * Overwritten, not added to, on each metrics row from the venue, and unset until the first row
     * arrives.
     */
    public static final BasicAttributeSensor<Long> MESSAGES_RECEIVED = new BasicAttributeSensor<Long>(Long.class, "monterey.actor.messagesReceived",
            "Total number of messages delivered to the actor");

    public static final BasicAttributeSensor<Long> MESSAGES_SENT = new BasicAttributeSensor<Long>(Long.class, "monterey.actor.messagesSent",
            "Total number of messages sent by the actor");

    /** Cumulative count of messages received from each sender, while the venue counts them. */
    public static final BasicAttributeSensor<Map<ActorRef, Long>> MESSAGE_SOURCE_COUNTS = new BasicAttributeSensor(Map.class,
            "monterey.actor.messageSourceCounts", "Number of messages received, per sending actor");

    public String getActorId();

    public ActorRef getActorRef();

    /**
     * Created lazily, once per entity, by ActorImpl; it holds the actor's transition lock and its
     * placement.
     */
    public ActorManager getActorLockManager();

    /** Takes a row of the venue's actor metrics. */
    public void onMetricsChanged(Map<String, Object> metrics);

    public <T> T getAttributeByNameParts(List<String> nameParts);
}
