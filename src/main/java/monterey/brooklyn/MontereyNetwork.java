/*
 * Declares the Brooklyn entity for a Monterey network and binds it to MontereyNetworkImpl through
 * @ImplementedBy. Config keys, settable by the flag names in @SetFromFlag, choose brokers, venue
 * and broker counts per location, actor types, initial actors, factories and post-start listeners.
 * Sensors publish the network's status, its broker and venue fabrics, its groups and its
 * registered actor types. The effector constants expose the actor-creation and venue-registration
 * methods to management by method name. The remaining methods give access to the fabrics,
 * clusters, entities and entity registry, and run venue and actor transitions.
 */
package monterey.brooklyn;

import brooklyn.config.ConfigKey;
import brooklyn.entity.Effector;
import brooklyn.entity.Entity;
import brooklyn.entity.basic.Attributes;
import brooklyn.entity.basic.Description;
import brooklyn.entity.basic.DynamicGroup;
import brooklyn.entity.basic.EntityFactory;
import brooklyn.entity.basic.Lifecycle;
import brooklyn.entity.basic.MethodEffector;
import brooklyn.entity.basic.NamedParameter;
import brooklyn.entity.group.Cluster;
import brooklyn.entity.group.DynamicCluster;
import brooklyn.entity.group.DynamicFabric;
import brooklyn.entity.group.Fabric;
import brooklyn.entity.messaging.MessageBroker;
import brooklyn.entity.messaging.activemq.ActiveMQBroker;
import brooklyn.entity.proxying.ImplementedBy;
import brooklyn.entity.trait.Resizable;
import brooklyn.entity.trait.Startable;
import brooklyn.event.AttributeSensor;
import brooklyn.event.basic.BasicAttributeSensor;
import brooklyn.event.basic.BasicConfigKey;
import brooklyn.location.Location;
import brooklyn.policy.followthesun.FollowTheSunPolicy;
import brooklyn.util.flags.SetFromFlag;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import groovy.lang.Closure;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.brooklyn.util.ActorProdder;
import monterey.brooklyn.util.BasicStartableEntity;
import monterey.brooklyn.util.NoApiActorProdder;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.ActorMigrationMode;
import monterey.venue.management.VenueId;

/**
 * Brooklyn uses this annotation to pick the implementation class when an entity is created through
 * this interface.
 */
@ImplementedBy(MontereyNetworkImpl.class)
public interface MontereyNetwork extends Entity, Startable {

    /** The type class for message brokers, defaulting to activemq */
    @SetFromFlag("brokerType")
    public static final BasicConfigKey<Class<? extends MessageBroker>> BROKER_TYPE = new BasicConfigKey(
            Class.class, "monterey.broker.type", "Broker type", ActiveMQBroker.class);

    /** Contains any config for the actual {@link #BROKER_TYPE}*/
    @SetFromFlag("brokerConfig")
    public static final BasicConfigKey<Map> BROKER_CONFIG = new BasicConfigKey(
            Map.class, "monterey.broker.config", "Broker configuration", Maps.newLinkedHashMap());

    /**
     * Defaults to an empty list. That list is one instance created when the interface is
     * initialised, so every network that leaves this key unset shares it.
     */
    @SetFromFlag("externalBrokers")
    public static final BasicConfigKey<List<String>> EXTERNAL_BROKERS = new BasicConfigKey(
            List.class, "monterey.broker.external","Pre-existing broker URLs", Lists.newArrayList());

    /**
     * Like the other collection defaults here, this empty list is a single instance shared by
     * every network that does not set the key.
     */
    @SetFromFlag("bundles")
    public static final BasicConfigKey<List<String>> BUNDLES = new BasicConfigKey(
            List.class, "monterey.bundles","Bundles", Lists.newArrayList());
    
    /**
     * Strategy name used when no other strategy is given, defaulting to "pojo".
     */
    @SetFromFlag("defaultActorStrategy")
    public static final BasicConfigKey<String> DEFAULT_ACTOR_STRATEGY = new BasicConfigKey(
            String.class, "monterey.actors.defaultStrategy", "Default actor strategy", "pojo");

    /** Includes bundles and creation strategy for each actor type. */
    @SetFromFlag("actorTypes")
    public static final BasicConfigKey<Map<String,Map<String,?>>> ACTOR_TYPES = new BasicConfigKey(
            Map.class, "monterey.actors.types", "Actor types", Maps.newLinkedHashMap());

    /**
     * Each element is a map of settings for one actor. The default is one shared empty list.
     */
    @SetFromFlag("initialActors")
    public static final BasicConfigKey<List<Map<String,?>>> INITIAL_ACTORS = new BasicConfigKey(
            List.class, "monterey.actors.initial", "Initial actors", Lists.newArrayList());

    /**
     * The key name, flag name and description do not match each other, so look the key up by the
     * constant, not by its text. It defaults to 0.
     */
    @SetFromFlag("minVenuesPerLocation")
    public static final BasicConfigKey<Integer> MIN_VENUES_PER_LOCATION = new BasicConfigKey(
            Integer.class, "monterey.network.venuesPerLocation","Minimum number of venues Venue Java opts", 0);
    
    /**
     * Defaults to one venue for each location.
     */
    @SetFromFlag("initialNumVenuesPerLocation")
    public static final BasicConfigKey<Integer> INITIAL_NUM_VENUES_PER_LOCATION = new BasicConfigKey(
            Integer.class, "monterey.cluster.initialNumVenues","Initial number of venues per cluster", 1);
            
    /**
     * Defaults to one broker for each location.
     */
    @SetFromFlag("initialNumBrokersPerLocation")
    public static final BasicConfigKey<Integer> INITIAL_NUM_BROKERS_PER_LOCATION = new BasicConfigKey(
            Integer.class, "monterey.cluster.initialNumBrokers","Initial number of brokers per cluster", 1);
    
    /** The type of actor migration to use */
    @SetFromFlag("actorMigrationMode")
    public static final BasicConfigKey<ActorMigrationMode> ACTOR_MIGRATION_MODE = new BasicConfigKey(
            ActorMigrationMode.class, "monterey.network.actorMigrationMode", 
            "The actor migration mode", ActorMigrationMode.USE_DURABLE_SUBSCRIPTION);

    /**
     * Defaults to null, so nothing is configured unless a factory is supplied.
     */
    @SetFromFlag("brokerFactory")
    public static final BasicConfigKey<EntityFactory<? extends MessageBroker>> BROKER_FACTORY = new BasicConfigKey(
            EntityFactory.class, "monterey.network.brokerFactory", 
            "Factory for creqting new message brokers", null);
    
    /**
     * Defaults to null, like the broker factory above.
     */
    @SetFromFlag("venueFactory")
    public static final BasicConfigKey<EntityFactory<? extends Venue>> VENUE_FACTORY = new BasicConfigKey(
            EntityFactory.class, "monterey.network.venueFactory", 
            "Factory for creqting new message venues", null);
    
    /**
     * Integer.MAX_VALUE as the default places no practical limit on the number of locations.
     */
    @SetFromFlag("maxLocations")
    public static final BasicConfigKey<Integer> MAX_LOCATIONS = new BasicConfigKey(
            Integer.class, "monterey.network.maxLocations", 
            "maximum number of locations to use (if passed more during startup then don't use them all)", Integer.MAX_VALUE);

    /**
     * Free-form text status, as opposed to the typed lifecycle value in SERVICE_STATE.
     */
    public static final BasicAttributeSensor<String> NETWORK_STATUS = new BasicAttributeSensor(
            String.class, "monterey.network.status", "Monterey Network Status");
    
    /**
     * Holds the fabric entity itself, so consumers can read it from the sensor instead of calling
     * getBrokerFabric.
     */
    public static final BasicAttributeSensor<DynamicFabric> BROKER_FABRIC = new BasicAttributeSensor(
            DynamicFabric.class, "monterey.network.brokerFabric", "");
    
    public static final BasicAttributeSensor<DynamicFabric> VENUE_FABRIC = new BasicAttributeSensor(
            DynamicFabric.class, "monterey.network.venueFabric", "");

    /**
     * Holds the entity that groups venues started outside the network.
     */
    public static final BasicAttributeSensor<BasicStartableEntity> EXTERNAL_VENUES = new BasicAttributeSensor(
            BasicStartableEntity.class, "monterey.network.externalVenues", "");

    /**
     * Holds the group entity; getActorsGroup is the method counterpart.
     */
    public static final BasicAttributeSensor<DynamicGroup> ACTORS_GROUP = new BasicAttributeSensor(
            DynamicGroup.class, "monterey.network.actorsGroup", "");

    /**
     * Typed only as Entity, so a consumer must know the concrete type to do more than generic
     * entity operations.
     */
    public static final BasicAttributeSensor<Entity> BROKER_WRAPPERS = new BasicAttributeSensor(
            Entity.class, "monterey.network.brokerWrappers", "");
    
    /**
     * Maps each type name to its ActorType. The key name is spelled "actoryTypes", so lookups by
     * string must use that exact text.
     */
    public static final BasicAttributeSensor<Map<String,ActorType>> REGISTERED_ACTOR_TYPES = new BasicAttributeSensor(
            Map.class, "monterey.network.actoryTypes", "");


    /**
     * Reuses the standard Brooklyn service-state sensor, so generic Brooklyn tooling that watches
     * that attribute also sees the network's lifecycle.
     */
    public static final BasicAttributeSensor<Lifecycle> SERVICE_STATE = Attributes.SERVICE_STATE;


    /**
     * Every post-start listener key defaults to Functions.identity(), which returns its argument
     * unchanged, so an unset listener has no effect. Any value the function returns is discarded
     * by its type.
     */
    @SetFromFlag("brokerPostStartListener")
    public static final ConfigKey<Function<? super MessageBroker,?>> brokerPostStartListener = new BasicConfigKey(
            Function.class, "monterey.network.brokerPostStartListener", "", Functions.identity()); 

    @SetFromFlag("venuePostStartListener")
    public static final ConfigKey<Function<? super Venue,?>> venuePostStartListener = new BasicConfigKey(
            Function.class, "monterey.network.venuePostStartListener", "", Functions.identity()); 

    /**
     * Takes the cluster rather than a single member, so it can act on a whole per-location group
     * at once.
     */
    @SetFromFlag("brokerClusterPostStartListener")
    public static final ConfigKey<Function<? super Cluster,?>> brokerClusterPostStartListener = new BasicConfigKey(
            Function.class, "monterey.network.brokerClusterPostStartListener", "", Functions.identity()); 

    @SetFromFlag("venueClusterPostStartListener")
    public static final ConfigKey<Function<? super Cluster,?>> venueClusterPostStartListener = new BasicConfigKey(
            Function.class, "monterey.network.venueClusterPostStartListener", "", Functions.identity()); 

    /**
     * Applied to each actor entity, as the actor counterpart of the broker and venue listeners.
     */
    @SetFromFlag("actorPostStartListener")
    public static final ConfigKey<Function<? super Actor,?>> actorPostStartListener = new BasicConfigKey(
            Function.class, "monterey.network.actorPostStartListener", "", Functions.identity()); 

    @SetFromFlag("venueFabricPostStartListener")
    public static final ConfigKey<Function<? super Fabric,?>> venueFabricPostStartListener = new BasicConfigKey(
            Function.class, "monterey.network.venueFabricPostStartListener", "", Functions.identity()); 

    @SetFromFlag("brokerFabricPostStartListener")
    public static final ConfigKey<Function<? super Fabric,?>> brokerFabricPostStartListener = new BasicConfigKey(
            Function.class, "monterey.network.brokerFabricPostStartListener", "", Functions.identity()); 

    /**
     * Each MethodEffector finds its method on MontereyNetwork by the string name. Renaming one of
     * those methods without changing its string breaks the effector.
     */
    public static final Effector CREATE_ACTOR = new MethodEffector(MontereyNetwork.class, "createActor");
    public static final Effector CREATE_ACTOR_IN_VENUE = new MethodEffector(MontereyNetwork.class, "createActorInVenue");
    public static final Effector GET_OR_CREATE_ACTOR = new MethodEffector(MontereyNetwork.class, "getOrCreateActor");
    public static final Effector GET_OR_CREATE_ACTOR_IN_VENUE = new MethodEffector(MontereyNetwork.class, "getOrCreateActorInVenue");
    /**
     * stop has no effector constant here, although Startable already exposes it.
     */
    public static final Effector REGISTER_VENUE = new MethodEffector(MontereyNetwork.class, "registerVenue");

    @Description("Shuts down the network, including all actors")
    public void stop();
    
    @Description("Registers a venue that was started externally; connects to and configured the venue")
    public Venue registerVenue(
            @NamedParameter("venueId") @Description("The id of the venue being registered") String venueId,
            @NamedParameter("jmxConnectionUrl") @Description("The JMX URL for connecting to the venue") String jmxConnectionUrl,
            @NamedParameter("locationId") @Description("The brooklyn location id this venue is in (or null if not known)") String locationId);
    
    /**
     * Returns the reference of the actor created from the spec.
     */
    @Description("Creates a new actor from the given spec")
    public ActorRef createActor(
            @NamedParameter("actorSpec") @Description("The spec of the actor to be created") ActorSpec actorSpec);

    /**
     * The venue is named by its string id, not by a VenueId, so effector callers can pass plain
     * text.
     */
    @Description("Creates a new actor in the given venue")
    public ActorRef createActorInVenue(
            @NamedParameter("actorSpec") @Description("The spec of the actor to be created") ActorSpec actorSpec,
            @NamedParameter("venueId") @Description("The venue to use") String venueId);
    
    /**
     * Per its description, it creates only when no actor already has a ref equal to the spec's id.
     */
    @Description("Creates a new actor if there is not already an actor with actorRef equal to the given id")
    public ActorRef getOrCreateActor(
            @NamedParameter("actorSpec") @Description("The spec of the actor to be created") ActorSpec actorSpec);

    @Description("Creates a new actor in venueId if there is not already an actor with actorRef equal to the given id")
    public ActorRef getOrCreateActorInVenue(
            @NamedParameter("actorSpec") @Description("The spec of the actor to be created") ActorSpec actorSpec,
            @NamedParameter("venueId") @Description("The venue to use") String venueId);
    
    /**
     * Takes the sensor whose values the policy reads and returns the policy.
     */
    public FollowTheSunPolicy createFollowTheSunPolicy(AttributeSensor sensor);
    /**
     * Three overloads take, besides the location and sensor, nothing, a Groovy Closure, or a Guava
     * Predicate.
     */
    public void createLoadBalancingPolicy(Location loc, AttributeSensor sensor);
    public void createLoadBalancingPolicy(Location loc, Closure closure, AttributeSensor sensor);
    public void createLoadBalancingPolicy(Location loc, Predicate predicate, AttributeSensor sensor);
    /**
     * Overloads add an optional flags map and an optional Resizable target.
     */
    public void createResizingPolicy(Location loc);
    public void createResizingPolicy(Map flags, Location loc);
    public void createResizingPolicy(Location loc, Resizable r);
    public void createResizingPolicy(Map flags, Location loc, Resizable r);

    public ActorProdder createActorProdder();
    /**
     * The flag chooses whether the prodder keeps the messages it receives.
     */
    public ActorProdder createActorProdder(boolean preserveReceivedMessages);
    public NoApiActorProdder createNoApiActorProdder();

    /**
     * Serializable value object holding one actor type's name, creation strategy, config and
     * bundles. Its fields are package-private, so code outside this package reads them only
     * through toString, and that shows just the type name.
     */
    public static class ActorType implements Serializable {
        final String type;
        final String strategy;
        /**
         * Raw types, so the contents of config and bundles are not checked at compile time.
         */
        final Map config;
        final Set bundles;
        
        /**
         * Stores the given map and set references as they are, without copying, so later changes
         * by the caller show through.
         */
        ActorType(String type, String strategy, Map config, Set bundles) {
            this.type = type;
            this.strategy = strategy;
            this.config = config;
            this.bundles = bundles;
        }
        @Override public String toString() {
            return Objects.toStringHelper(this)
                    .add("type", type)
                    .toString();
        }
    }

    /**
     * Options are string-to-string only, so any other value must be converted to text first.
     */
    public JmsAdmin newJmsAdmin(String brokerType, VenueId venueId, Map<String,String> options);

    public void addActorType(String type, 
                             String strategy, 
                             Map config, 
                             Set bundles);

    /**
     * Returns the ActorType the network uses for the given spec.
     */
    public ActorType getTypeForActorSpec(ActorSpec actorSpec);

    /**
     * Venue addition is the only transition here that takes the Venue entity as well as its id;
     * the others take ids alone.
     */
    public void execVenueAdditionTransition(VenueId venueId, Venue venue);

    public void execVenueShutdownTransition(VenueId venueId);

    public void execActorTerminationTransition(ActorRef actorRef);

    /**
     * Names both the source and the destination venue of the migration.
     */
    public void execActorMigrationTransition(ActorRef actorRef, VenueId fromVenueId, VenueId toVenueId);
        
    /** The monterey network entity registry holds all the object mappings.*/
    public MontereyEntityRegistry getMontereyEntityRegistry();



    public DynamicFabric getBrokerFabric();
    
    public DynamicFabric getVenueFabric();
    
    public DynamicGroup getActorsGroup();
    
    /**
     * Deprecated in favour of getActorsGroup, per the note.
     */
    @Deprecated // use getActorsGroup
    public DynamicGroup getActors();
    
    public Collection<DynamicCluster> getVenueClusters();
    
    public Collection<DynamicCluster> getBrokerClusters();
    
    /**
     * Looks up one actor entity by its reference.
     */
    public Actor getActor(ActorRef ref);

    public Venue getVenue(VenueId venueId);
    
    /**
     * Overload of getVenue(VenueId) that takes the id as plain text, matching the string venue ids
     * the effector methods accept.
     */
    public Venue getVenue(String venueId);
    
    public List<Venue> getVenues();
    
    /**
     * Typed as MessageBroker, not MontereyBroker, so it yields the underlying broker entities.
     */
    public List<MessageBroker> getBrokers();
    
    public void rebind();

}
