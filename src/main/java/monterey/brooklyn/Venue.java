/*
 * Declares the attribute sensors, config keys, notification sensor and effectors of a venue
 * entity, plus the accessors a venue exposes. Each field annotated with @SetFromFlag can be set
 * from a constructor flag of the same name. The two Effector constants bind remote calls to
 * setMetricsNotificationPeriod and setActorMetricsMessageSourceCountingEnablement by method name.
 * Actors are the balanceable items of a venue, so a load-balancing policy can move them between
 * venues.
 */
package monterey.brooklyn;

import brooklyn.entity.Effector;
import brooklyn.entity.Entity;
import brooklyn.entity.basic.Attributes;
import brooklyn.entity.basic.Description;
import brooklyn.entity.basic.DynamicGroup;
import brooklyn.entity.basic.Lifecycle;
import brooklyn.entity.basic.MethodEffector;
import brooklyn.entity.basic.NamedParameter;
import brooklyn.entity.java.UsesJavaMXBeans;
import brooklyn.entity.trait.Startable;
import brooklyn.event.basic.BasicAttributeSensor;
import brooklyn.event.basic.BasicAttributeSensorAndConfigKey;
import brooklyn.event.basic.BasicConfigKey;
import brooklyn.event.basic.BasicNotificationSensor;
import brooklyn.policy.loadbalancing.BalanceableContainer;
import brooklyn.util.flags.SetFromFlag;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import monterey.actor.ActorSpec;
import monterey.control.VenueManager;
import monterey.venue.management.ActorMigrationMode;

/** represents the API for a venue */
public interface Venue extends Entity, Startable, BalanceableContainer<Actor>, UsesJavaMXBeans {
        
    /**
     * Serves both as a config key and as a sensor, so an id given through the venueId flag can
     * also be read back as an attribute.
     */
    @SetFromFlag("venueId")
    static final BasicAttributeSensorAndConfigKey<String> VENUE_ID = 
        new BasicAttributeSensorAndConfigKey<String>(String.class, "monterey.venue.venueId", "The unique id of the venue");

    /**
     * The raw constructor is used because Map.class cannot carry the String-to-String types; the
     * default is an empty map.
     */
    @SetFromFlag("actorFactories")
    public static final BasicConfigKey<Map<String, String>> ACTOR_FACTORIES = 
        new BasicConfigKey(Map.class, "monterey.venue.actorFactories", "Actor factories to register", Maps.newLinkedHashMap());

    /**
     * The network's key object itself is reused, so venue and network share one config name.
     */
    @SetFromFlag("actorMigrationMode")
    public static final BasicConfigKey<ActorMigrationMode> ACTOR_MIGRATION_MODE = 
        MontereyNetwork.ACTOR_MIGRATION_MODE;

    /**
     * Alias of the generic service-state sensor, so lifecycle tooling can read venues like any
     * other entity.
     */
    static final BasicAttributeSensor<Lifecycle> SERVICE_STATE = Attributes.SERVICE_STATE;

    static final BasicAttributeSensor<String> PRIMARY_BROKER_URL = new BasicAttributeSensor<String>(String.class, "monterey.venue.primaryBrokerUrl",
        "URL of the primary broker");

    /**
     * The raw constructor is used because Collection.class cannot express Collection<String>.
     */
    static final BasicAttributeSensor<Collection<String>> BROKER_URLS = new BasicAttributeSensor(Collection.class, "monterey.venue.brokerUrls",
        "List of JMS Broker URLs");
    
    /**
     * PLANNED_TERMINATING, TERMINATED and FAILED are separate boolean sensors, not values of
     * SERVICE_STATE.
     */
    static final BasicAttributeSensor<Boolean> PLANNED_TERMINATING = new BasicAttributeSensor<Boolean>(Boolean.class, "monterey.venue.plannedTerminating",
            "Monterey Venue scheduled for termination");

    static final BasicAttributeSensor<Boolean> TERMINATED = new BasicAttributeSensor<Boolean>(Boolean.class, "monterey.venue.terminated",
            "Monterey Venue terminated");

    static final BasicAttributeSensor<Boolean> FAILED = new BasicAttributeSensor<Boolean>(Boolean.class, "monterey.venue.failed",
            "Monterey Venue failed");

    /**
     * Defaults to 500 ms; per setMetricsNotificationPeriod, a value of 0 or below turns
     * publication off.
     */
    @SetFromFlag("metricsNotificationPeriod")
    static final BasicAttributeSensorAndConfigKey<Integer> METRICS_NOTIFICATION_PERIOD = 
        new BasicAttributeSensorAndConfigKey<Integer>(Integer.class, "monterey.venue.metricsNotificationPeriod", "Monterey Venue metric publication period", 500);
    
    /**
     * Off by default because, per its description, tracking every sending actor can produce a lot
     * of data.
     */
    @SetFromFlag("actorMetricsMessageSourceCountingEnablement")
    static final BasicAttributeSensorAndConfigKey<Boolean> ACTOR_METRICS_MESSAGE_SOURCE_COUNTING_ENABLEMENT = 
            new BasicAttributeSensorAndConfigKey<Boolean>(Boolean.class, "monterey.venue.actorMetricsMessageSourceCountingEnablement", 
                    "Whether the venue tracks/counts which actors the inbound messages are from (e.g. for latency-minimization policies)", false);

    /**
     * Folded into the names of the two average-rate sensors, for example
     * "monterey.actor.messagesReceivedPerSecond.avg.5000".
     */
    static final Integer MESSAGING_PER_SECOND_PERIOD = 5000;

    // metrics we collect for the whole venue
    static final BasicAttributeSensor<Integer> NUM_ACTORS = new BasicAttributeSensor<Integer>(Integer.class, "monterey.venue.numActors",
            "number of live actors in the venue");

    /**
     * TOTAL_MESSAGES_RECEIVED and TOTAL_MESSAGES_SENT are cumulative counts for the whole venue;
     * the per-second sensors below report rates for the same traffic.
     */
    public static final BasicAttributeSensor<Long> TOTAL_MESSAGES_RECEIVED = new BasicAttributeSensor<Long>(Long.class, "monterey.venue.totalMessagesReceived",
        "Total number of messages that have been delivered to actors in this venue");
    
    public static final BasicAttributeSensor<Long> TOTAL_MESSAGES_SENT = new BasicAttributeSensor<Long>(Long.class, "monterey.venue.totalMessagesSent",
        "Total number of messages that have been sent by actors in this venue");
    
    public static final BasicAttributeSensor<Long> QUEUE_LENGTH = new BasicAttributeSensor<Long>(Long.class, "monterey.venue.queueLength",
        "Total number of queued tasks for actors in this venue");

    /**
     * Unlike the AVG_ sensors below, the name carries no averaging period.
     */
    public static final BasicAttributeSensor<Double> MESSAGES_RECEIVED_PER_SECOND = new BasicAttributeSensor<Double>(Double.class, "monterey.venue.messagesReceivedPerSecond",
        "Rate of number of messages that have been delivered to actors in this venue");
    
    public static final BasicAttributeSensor<Double> MESSAGES_SENT_PER_SECOND = new BasicAttributeSensor<Double>(Double.class, "monterey.venue.messagesSentPerSecond",
        "Rate of number of messages that have been sent by actors in this venue");
    
    /**
     * Built by string concatenation at class initialisation, so changing
     * MESSAGING_PER_SECOND_PERIOD changes both the sensor name and its description.
     */
    public static final BasicAttributeSensor<Double> AVG_MESSAGES_RECEIVED_PER_SECOND = new BasicAttributeSensor<Double>(Double.class, "monterey.actor.messagesReceivedPerSecond.avg."+MESSAGING_PER_SECOND_PERIOD,
        "Average rate of messages that have been delivered to actors in this venue (over the last "+MESSAGING_PER_SECOND_PERIOD+"ms)");
    
    public static final BasicAttributeSensor<Double> AVG_MESSAGES_SENT_PER_SECOND = new BasicAttributeSensor<Double>(Double.class, "monterey.actor.messagesSentPerSecond.avg."+MESSAGING_PER_SECOND_PERIOD,
        "Average rate of messages that have been sent by this actors in this venue (over the last "+MESSAGING_PER_SECOND_PERIOD+"ms)");

    /** used by actors to request new actor instances in the venue on behalf of an actor */
    BasicNotificationSensor<ActorSpec> REQUEST_ACTOR = new BasicNotificationSensor<ActorSpec>(ActorSpec.class,
            "monterey.event.requestNewActor", "Request new Actor creation");

    /**
     * Alias of the standard JMX URL sensor, settable through the jmxServiceUrl flag.
     */
    @SetFromFlag("jmxServiceUrl")
    static final BasicAttributeSensorAndConfigKey<String> JMX_SERVICE_URL = Attributes.JMX_SERVICE_URL;

    // ----------------

    public String getVenueId();
    
    /**
     * Returns a VenueManager even though the method name speaks of a lock manager.
     */
    public VenueManager getVenueLockManager();

    /**
     * Narrows the container's return type so the items are known to be Actors.
     */
    public Set<Actor> getBalanceableItems();

    @Description("Sets the period between metric publications (<= 0 means disable notifications)")
    public void setMetricsNotificationPeriod(@NamedParameter("periodMillis") int periodMillis);
    
    @Description("Sets whether to track and count which actors are sending messages to actors in this venue (e.g. for use by a latency-minimization policy); this can result in a lot of data when there are many actors.")
    public void setActorMetricsMessageSourceCountingEnablement(@NamedParameter("enabled") boolean enabled);
    
    /**
     * MethodEffector finds the method on Venue.class by this string, so renaming the method means
     * updating this constant too.
     */
    static final Effector<Void> SET_METRICS_NOTIFICATION_PERIOD = new MethodEffector(Venue.class, "setMetricsNotificationPeriod");

    static final Effector<Void> SET_ACTOR_METRICS_MESSAGE_SOURCE_COUNTING_ENABLEMENT = new MethodEffector(Venue.class, "setActorMetricsMessageSourceCountingEnablement");

    /**
     * Returns the DynamicGroup holding actors; getBalanceableItems returns them as a Set<Actor>.
     */
    DynamicGroup getActorsGroup();
}
