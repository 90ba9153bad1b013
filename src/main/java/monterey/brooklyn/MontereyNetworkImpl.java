/*
 * Builds and runs a messaging network of message brokers and venues that host actors, all as
 * Brooklyn entities. start creates the child fabrics and groups and stores each one in an
 * attribute. It then registers actor types, starts the broker fabric and then the venue fabric in
 * the allowed locations, and creates any initial actors. Post-start hooks wrap each new broker and
 * run addition transitions against a shared MontereyEntityRegistry, which also serves as the
 * adapter for every transition. Actor creation runs through doCreateActor, which fills in the
 * spec, registers the actor under a lock and runs an addition transition. Policies made later are
 * tracked so that stop can destroy them before the kill transition stops the fabrics.
 */
package monterey.brooklyn;

import brooklyn.entity.Entity;
import brooklyn.entity.Group;
import brooklyn.entity.basic.AbstractConfigurableEntityFactory;
import brooklyn.entity.basic.AbstractEntity;
import brooklyn.entity.basic.BasicEntity;
import brooklyn.entity.basic.DynamicGroup;
import brooklyn.entity.basic.Entities;
import brooklyn.entity.basic.EntityFactory;
import brooklyn.entity.basic.EntityLocal;
import brooklyn.entity.basic.Lifecycle;
import brooklyn.entity.group.Cluster;
import brooklyn.entity.group.DynamicCluster;
import brooklyn.entity.group.DynamicFabric;
import brooklyn.entity.messaging.MessageBroker;
import brooklyn.entity.messaging.activemq.ActiveMQBroker;
import brooklyn.entity.messaging.qpid.QpidBroker;
import brooklyn.entity.proxying.EntitySpecs;
import brooklyn.entity.trait.Resizable;
import brooklyn.event.AttributeSensor;
import brooklyn.event.SensorEvent;
import brooklyn.event.SensorEventListener;
import brooklyn.event.feed.ConfigToAttributes;
import brooklyn.location.Location;
import brooklyn.management.EntityManager;
import brooklyn.management.Task;
import brooklyn.policy.autoscaling.AutoScalerPolicy;
import brooklyn.policy.autoscaling.ResizeOperator;
import brooklyn.policy.followthesun.DefaultFollowTheSunModel;
import brooklyn.policy.followthesun.FollowTheSunParameters;
import brooklyn.policy.followthesun.FollowTheSunPolicy;
import brooklyn.policy.followthesun.FollowTheSunPool;
import brooklyn.policy.ha.MemberFailureDetectionPolicy;
import brooklyn.policy.loadbalancing.BalanceableWorkerPool;
import brooklyn.policy.loadbalancing.DefaultBalanceablePoolModel;
import brooklyn.policy.loadbalancing.ItemsInContainersGroup;
import brooklyn.policy.loadbalancing.LoadBalancingPolicy;
import brooklyn.util.GroovyJavaMethods;
import brooklyn.util.JavaGroovyEquivalents;
import brooklyn.util.MutableMap;
import brooklyn.util.MutableSet;
import brooklyn.util.exceptions.Exceptions;
import brooklyn.util.task.ParallelTask;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import groovy.lang.Closure;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.JMSException;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.brooklyn.policy.ActorFailureDetectionPolicy;
import monterey.brooklyn.util.ActorProdder;
import monterey.brooklyn.util.BasicStartableEntity;
import monterey.brooklyn.util.DynamicClusterWithPostStartHook;
import monterey.brooklyn.util.DynamicFabricWithPostStartHook;
import monterey.brooklyn.util.NoApiActorProdder;
import monterey.control.TransitionFailureException;
import monterey.control.TransitionLockHealthChecker;
import monterey.control.transitions.ActorAdditionTransition;
import monterey.control.transitions.ActorMigrationTransition;
import monterey.control.transitions.ActorTerminationTransition;
import monterey.control.transitions.BrokerAdditionTransition;
import monterey.control.transitions.NetworkKillTransition;
import monterey.control.transitions.VenueAdditionTransition;
import monterey.control.transitions.VenueShutdownTransition;
import monterey.util.IdGenerator;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.ActorMigrationMode;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Child entities, registered actor types and status are kept in attributes, and rebind reads those
 * attributes to rebuild the registry. The policy lists, the pool map and the health checker are
 * plain fields that only start or the create methods fill, so after a rebind they stay empty or
 * null.
 */
public class MontereyNetworkImpl extends AbstractEntity implements MontereyNetwork {

    /**
     * default entityFactory for BrokerFabric
     */
    private static class MessageBrokerFactory extends AbstractConfigurableEntityFactory<MessageBroker> {
        /**
         * Entity class to instantiate; newEntity2 asserts that it is a MessageBroker subtype.
         */
        private Class brokerType;
        /**
         * Base flags for every broker; per-call flags are merged over them.
         */
        private Map configFlags = Maps.newLinkedHashMap();

        public MessageBrokerFactory() {
        }
        
        public MessageBrokerFactory(Class brokerType, Map configFlags) {
            this.brokerType = brokerType;
            this.configFlags = configFlags;
        }
        
        @Override
        public MessageBroker newEntity2(Map flags, Entity parent) {
            // configFlags go in first and flags second, so a per-call flag wins on a shared key:
            // configFlags {port:1} with flags {port:2} gives port 2.
            Map brokerFlags = MutableMap.builder()
                    .putAll(configFlags)
                    .putAll(flags)
                    .build();
            LOG.info("Creating new broker: flags={}; configFlags={}; brokerFlags={}; parent={}", new Object[] {flags, configFlags, brokerFlags, parent});
            // Checked only when JVM assertions are enabled; otherwise a wrong class surfaces from
            // createEntity or the cast.
            assert MessageBroker.class.isAssignableFrom(brokerType);
            try {
                // Any creation failure is logged with the broker class and rethrown unchecked
                // through Exceptions.propagate.
                return (MessageBroker) getEntityManager(parent).createEntity(
                        EntitySpecs.spec(brokerType)
                                .parent(parent)
                                .configure(brokerFlags)
                );
            } catch (Exception e) {
                LOG.error("Unable to instantiate instance of {}: {}", brokerType, e.getMessage());
                throw Exceptions.propagate(e);
            }
        }
        private EntityManager getEntityManager(Entity entity) {
            // The entity must implement EntityLocal; any other entity fails with
            // ClassCastException.
            return ((EntityLocal)entity).getManagementContext().getEntityManager();
        }
    }
    /**
     * Default venue factory; each call creates a KarafVenue under the given parent, with a newly
     * generated venueId.
     */
    private static class KarafVenueFactory extends AbstractConfigurableEntityFactory<Venue> {
        public KarafVenueFactory() {
        }
        @Override
        public Venue newEntity2(Map flags, Entity parent) {
            // A fresh random id is made on each call, with argument 8, so no two calls share a
            // venueId by design.
            String venueId = IdGenerator.makeRandomId(8);
            // The returned registry is ignored; the call exists for its check, which throws
            // IllegalStateException when the parent has no MontereyNetwork ancestor.
            findMontereyNetworkAncestor(parent).getMontereyEntityRegistry();
            return getEntityManager(parent).createEntity(EntitySpecs.spec(KarafVenue.class)
            		.parent(parent)
            		.configure("venueId", venueId)
            		.configure(flags)
            		);
        }
        private EntityManager getEntityManager(Entity entity) {
            return ((EntityLocal)entity).getManagementContext().getEntityManager();
        }
        /**
         * Starts at the entity itself and walks up through getParent, returning the nearest
         * MontereyNetwork. For cluster → fabric → network it returns the network on the third
         * step, and it throws once the chain runs out of parents.
         */
        private MontereyNetwork findMontereyNetworkAncestor(Entity entity) {
            Entity contender = entity;
            while (contender != null) {
                if (contender instanceof MontereyNetwork) {
                    return (MontereyNetwork) contender;
                }
                contender = contender.getParent();
            }
            throw new IllegalStateException("Entity "+entity+" does not have MontereyNetwork as an ancestor");
        }
    }
    
    /**
     * Logger is named after the MontereyNetwork interface, not after this implementation class.
     */
    private static final Logger LOG = LoggerFactory.getLogger(MontereyNetwork.class);

    /**
     * Lock that makes the existence check, entity creation and registry insert in doCreateActor
     * atomic across threads.
     */
    private final Object actorCreationMutex = new Object();
    
    private boolean configured;

    /**
     * Created in start from the registry and shut down in stop's final block; it stays null if
     * start never got that far, which is why stop checks it.
     */
    private TransitionLockHealthChecker transitionLockHealthChecker;

    /**
     * Maps broker, venue and actor ids to entities and is handed to every transition. It is null
     * until start or rebind creates it.
     */
    private MontereyEntityRegistry montereyEntityRegistry;

    /**
     * Gates updateMontereyStatus. It is set to true just before the fabrics start and to false as
     * the first step of stop.
     */
    private boolean networkRunning = false;

    /**
     * Holds the policy from the latest createFollowTheSunPolicy call; stop destroys it when set.
     */
    private FollowTheSunPolicy followTheSunPolicy;

    /**
     * Every load-balancing policy created, kept so that stop can destroy each one.
     */
    private List<LoadBalancingPolicy> loadBalancingPolicies = Lists.newArrayList();
    
    /**
     * Pool per location, looked up by createResizingPolicy, which therefore needs
     * createLoadBalancingPolicy to have run for an equal Location first.
     */
    private Map<Location, BalanceableWorkerPool> loadBalancingPools = Maps.newLinkedHashMap();

    /**
     * Every autoscaler created by createResizingPolicy, destroyed in stop.
     */
    private List<AutoScalerPolicy> autoScalerPolicies = Lists.newArrayList();

    /**
     * Each constructor delegates to the two-argument form; a missing map becomes an empty mutable
     * map and a missing parent becomes null.
     */
    public MontereyNetworkImpl() {
        this(Maps.newLinkedHashMap(), null);
    }

    public MontereyNetworkImpl(Map properties) {
        this(properties, null);
    }

    public MontereyNetworkImpl(Entity parent) {
        this(Maps.newLinkedHashMap(), parent);
    }

    public MontereyNetworkImpl(Map properties, Entity parent) {
        super(properties, parent);
    }
    
    @Override
    public MontereyEntityRegistry getMontereyEntityRegistry() {
        // Null until start or rebind has built the registry.
        return montereyEntityRegistry;
    }

    @Override
    public DynamicFabric getBrokerFabric() {
        // Null until start has created the fabric and set the attribute.
        return getAttribute(BROKER_FABRIC);
    }

    @Override
    public DynamicFabric getVenueFabric() {
        return getAttribute(VENUE_FABRIC);
    }

    private BasicStartableEntity getExternalVenuesParent() {
        // Parent of venues added through registerVenue rather than created by a venue cluster.
        return getAttribute(EXTERNAL_VENUES);
    }
    
    @Override
    public DynamicGroup getActorsGroup() {
        return getAttribute(ACTORS_GROUP);
    }

    @Override
    @Deprecated
    public DynamicGroup getActors() {
        return getActorsGroup();
    }
    
    private Entity getBrokerWrappersParent() {
        return getAttribute(BROKER_WRAPPERS);
    }

    private Map<String, ActorType> getActorTypes() {
        // The attribute stays null until the first addActorType call; an empty immutable map is
        // returned then, so callers can look up without a null check.
        Map<String, ActorType> result = getAttribute(REGISTERED_ACTOR_TYPES);
        
        return (result != null) ? result : ImmutableMap.<String, ActorType>of();
    }

    private EntityFactory<? extends MessageBroker> getBrokerFactory() { 
        // An explicit BROKER_FACTORY takes precedence; otherwise a new default factory is built on
        // each call from BROKER_TYPE and BROKER_CONFIG.
        EntityFactory<? extends MessageBroker> result = getConfig(BROKER_FACTORY);
        if (result != null) {
            return result; 
        } else {
            return new MessageBrokerFactory(getConfig(BROKER_TYPE), getConfig(BROKER_CONFIG));
        }
    }

    private EntityFactory<? extends Venue> getVenueFactory() { 
        // An explicit VENUE_FACTORY takes precedence; otherwise a new KarafVenueFactory is
        // returned on each call.
        EntityFactory<? extends Venue> result = getConfig(VENUE_FACTORY);
        if (result != null) {
            return result; 
        } else {
            return new KarafVenueFactory();
        }
    }

    @Override
    public Collection<DynamicCluster> getVenueClusters() {
        // The fabric holds one child per location; only the DynamicCluster children are kept,
        // copied into an immutable snapshot.
        return ImmutableList.copyOf(Iterables.filter(getVenueFabric().getChildren(), DynamicCluster.class));
    }

    @Override
    public Collection<DynamicCluster> getBrokerClusters() {
        return ImmutableList.copyOf(Iterables.filter(getBrokerFabric().getChildren(), DynamicCluster.class));
    }
    
    @Override
    public Actor getActor(ActorRef actorRef) {
        return montereyEntityRegistry.lookupActor(actorRef);
    }
    
    @Override
    public Venue getVenue(VenueId venueId) {
        return montereyEntityRegistry.lookupVenue(venueId);
    }
    
    @Override
    public Venue getVenue(String venueId) {
        return montereyEntityRegistry.lookupVenue(new VenueId(venueId));
    }

    @Override
    public List<Venue> getVenues() {
        // Collects Venue children of every venue cluster, then appends every child of the
        // external-venues parent.
        List<Venue> result = Lists.newArrayList();
        for (Cluster cluster : getVenueClusters()) {
            for (Entity venue : cluster.getChildren()) {
                if (venue instanceof Venue) {
                    result.add((Venue)venue);
                }
            }
        }
        // Children of the external-venues parent are added without a type check.
        result.addAll((Collection) getExternalVenuesParent().getChildren());
        return result;
    }

    @Override
    public List<MessageBroker> getBrokers() {
        // Only brokers inside broker clusters are counted; the MontereyBroker wrappers are not
        // included.
        List<MessageBroker> result = Lists.newArrayList();
        for (Cluster cluster : getBrokerClusters()) {
            for (Entity broker : cluster.getChildren()) {
                if (broker instanceof MessageBroker) {
                    result.add((MessageBroker)broker);
                }
            }
        }
        return result;
    }

    // A network that was already running is rebound; a fresh one is marked as created
    @Override
    public void onManagementStarting() { 
		// A null state means a new entity and RUNNING means a restored one; any other state, such
		// as STOPPED or ON_FIRE, only logs a warning and leaves the registry null.
		Lifecycle state = getAttribute(SERVICE_STATE);
        if (state == Lifecycle.RUNNING) {
            rebind();
        } else if (state == null || state == Lifecycle.CREATED) {
            // normal startup
            setAttribute(SERVICE_STATE, Lifecycle.CREATED);
        } else {
            LOG.warn("On start-up of {}, not (re)binding because state is {}", this, state);
        }
    }

    @Override
    public void rebind() { 
        // Replaces the registry with a new one filled from the existing children: brokers first,
        // then venues, then actors. The health checker and the policies are not recreated.
        montereyEntityRegistry = new MontereyEntityRegistry(getManagementContext());

        for (Entity rawBroker : getBrokerWrappersParent().getChildren()) {
            // Assumes every child of the wrappers parent is a MontereyBroker; postStartBroker is
            // what creates those children.
            MontereyBroker broker = (MontereyBroker) rawBroker;
            montereyEntityRegistry.add(broker.getConfig(MontereyBroker.BROKER_ID), broker);
        }

        for (Venue venue : getVenues()) {
            // Venue ids are rebuilt from the venue's string id, for both cluster venues and
            // external venues.
            montereyEntityRegistry.add(new VenueId(venue.getVenueId()), venue);
        }

        // Members of the actors group, whose filter admits only Actor entities.
        for (Entity rawActor : getActors().getMembers()) {
            Actor actor = (Actor)rawActor;
            montereyEntityRegistry.add(actor.getActorRef(), actor);
        }
    }

    /**
     * The order of steps matters: children and the registry must exist before the fabrics start,
     * because the post-start hooks use both.
     */
    public void start(Collection<? extends Location> locations) {
        LOG.info("Starting MontereyNetwork {} in locations {}", this, locations);

        // Publishes config-backed attribute values before anything reads them.
        ConfigToAttributes.apply(this);
        setAttribute(SERVICE_STATE, Lifecycle.STARTING);

        try {
            // Run by a broker cluster after each broker starts. The wrapper is created and its
            // addition transition runs first, then the configured listener is called.
            final Function<MessageBroker, Void> postStartBroker = new Function<MessageBroker, Void>() {
                @Override public Void apply(MessageBroker broker) {
                    postStartBroker(broker);
                    getConfig(brokerPostStartListener).apply(broker);
                    return null;
                }
            };
    
            // Run by a venue cluster after each venue starts; it refreshes the network status,
            // then calls the configured listener.
            final Function<Venue, Void> postStartVenue = new Function<Venue, Void>() {
                @Override public Void apply(Venue venue) {
                    postStartVenue(venue);
                    getConfig(venuePostStartListener).apply(venue);
                    return null;
                }
            };
    
            // Called by the broker fabric once per location to build that location's cluster. The
            // cluster uses the broker factory and the post-start hook, and carries a
            // MemberFailureDetectionPolicy.
            final EntityFactory<Cluster> brokerClusterFactory = new AbstractConfigurableEntityFactory<Cluster>() {
                @Override
                public Cluster newEntity2(Map flags, Entity fabric) {
                    return getEntityManager().createEntity(
                            EntitySpecs.spec(DynamicClusterWithPostStartHook.class)
                                    .parent(fabric)
                                    .configure("factory", getBrokerFactory())
                                    .configure("postStartEntity", postStartBroker)
                                    .configure(flags)
                                    .configure(Cluster.INITIAL_SIZE, getConfig(INITIAL_NUM_BROKERS_PER_LOCATION))
                                    .policy(new MemberFailureDetectionPolicy()));
                }
            };
    
             // Same shape as the broker cluster factory, but builds venue clusters using the venue
             // factory, the venue hook and INITIAL_NUM_VENUES_PER_LOCATION.
             final EntityFactory<Cluster> venueClusterFactory = new AbstractConfigurableEntityFactory<Cluster>() {
                @Override
                public Cluster newEntity2(Map flags, Entity fabric) {
                    return getEntityManager().createEntity(
                            EntitySpecs.spec(DynamicClusterWithPostStartHook.class)
                                    .parent(fabric)
                                    .configure("factory", getVenueFactory())
                                    .configure("postStartEntity", postStartVenue)
                                    .configure(flags)
                                    .configure(Cluster.INITIAL_SIZE, getConfig(INITIAL_NUM_VENUES_PER_LOCATION))
                                    .policy(new MemberFailureDetectionPolicy()));
                }
            };
    
            // Each child is managed and then stored in its attribute right away, so getters such
            // as getBrokerFabric work in the subscriptions and hooks that follow.
            DynamicFabric brokerFabric = addChild(EntitySpecs.spec(DynamicFabricWithPostStartHook.class)
                    .configure("factory", brokerClusterFactory)
                    .configure("postStartEntity", getConfig(brokerClusterPostStartListener))
                    .configure("displayName", "Monterey Broker fabric")
                    .configure("displayNamePrefix", "Broker cluster: "));
            Entities.manage(brokerFabric);
            setAttribute(BROKER_FABRIC, brokerFabric);
    
            DynamicFabric venueFabric = addChild(EntitySpecs.spec(DynamicFabricWithPostStartHook.class)
                    .configure("factory", venueClusterFactory)
                    .configure("postStartEntity", getConfig(venueClusterPostStartListener))
                    .configure("displayName", "Monterey Venue fabric")
                    .configure("displayNamePrefix", "Venue cluster: "));
            Entities.manage(venueFabric);
            setAttribute(VENUE_FABRIC, venueFabric);
    
            // Must exist before the broker fabric starts, since postStartBroker parents each
            // wrapper under it.
            Entity brokerWrappersParent = addChild(EntitySpecs.spec(BasicEntity.class)
                    .displayName("Monterey broker wrappers"));
            Entities.manage(brokerWrappersParent);
            setAttribute(BROKER_WRAPPERS, brokerWrappersParent);
            
            // Every actor is created with this group as its parent; the instanceOf filter decides
            // membership.
            DynamicGroup actorsGroup = addChild(EntitySpecs.spec(DynamicGroup.class)
                    .displayName("Monterey Actors")
                    .configure(DynamicGroup.ENTITY_FILTER, Predicates.instanceOf(Actor.class)));
            Entities.manage(actorsGroup);
            setAttribute(ACTORS_GROUP, actorsGroup);
            
            // Starts empty; registerVenue adds children to it.
            BasicStartableEntity externalVenues = addChild(EntitySpecs.spec(BasicStartableEntity.class)
                    .displayName("External Venues"));
            Entities.manage(externalVenues);
            setAttribute(EXTERNAL_VENUES, externalVenues);
            
            // The event carries the new broker count, while the venue count is recounted live; the
            // venue subscription below does the reverse.
            subscribe(getBrokerFabric(), DynamicFabric.FABRIC_SIZE, new SensorEventListener<Integer>() {
                public void onEvent(SensorEvent<Integer> brokerCount) {
                    updateMontereyStatus(getVenues().size(), brokerCount.getValue());
                }
            });
            subscribe(getVenueFabric(), DynamicFabric.FABRIC_SIZE, new SensorEventListener<Integer>() {
                public void onEvent(SensorEvent<Integer> venueCount) {
                    updateMontereyStatus(venueCount.getValue(), getBrokers().size());
                }
            });
    
            // Created after the children but before the fabrics start, because the broker
            // post-start hook runs transitions through it; the health checker shares the same
            // registry.
            montereyEntityRegistry = new MontereyEntityRegistry(getManagementContext());
            transitionLockHealthChecker = new TransitionLockHealthChecker(montereyEntityRegistry);
            addPolicy(new ActorFailureDetectionPolicy());
    
            // Takes the first MAX_LOCATIONS locations in the iteration order of the input. With 5
            // locations and a maximum of 2, the first two are used; with fewer locations than the
            // maximum, all of them are used.
            Collection<Location> locationsToUse = ImmutableList.<Location>copyOf(locations).subList(0, Math.min(getConfig(MAX_LOCATIONS), locations.size()));
    
            // Register the configured actor types
            Map<String, ? extends Map<String, ?>> actorTypes = getConfig(ACTOR_TYPES); 
            LOG.debug("Registering {} actor type(s)", (actorTypes != null ? actorTypes.size() : 0));
            
            // Each type's map may hold strategy, config and bundles; missing entries fall back to
            // DEFAULT_ACTOR_STRATEGY, an empty map and an empty set.
            for (Map.Entry<String, ? extends Map<String, ?>> entry : actorTypes.entrySet()) {
                String type = entry.getKey();
                Map<String, ?> typeConfig = entry.getValue();
                
                // getFromMap treats a null value the same as a missing key.
                String strategy = JavaGroovyEquivalents.asString(getFromMap(typeConfig, "strategy", getConfig(DEFAULT_ACTOR_STRATEGY)));
                Map config = (Map) getFromMap(typeConfig, "config", MutableMap.of());
                Set bundles = (Set) getFromMap(typeConfig, "bundles", MutableSet.of());
                
                addActorType(type, strategy, config, bundles);
            }
    
            LOG.info("Starting broker fabric in {}", locationsToUse);
            // Set before the fabrics start so that the hooks update status. STARTING is not
            // replaced by NO_NETWORK while both counts are zero, only by a non-zero outcome.
            networkRunning = true;
            setAttribute(NETWORK_STATUS, MontereyNetworkStatus.NetworkStatus.STARTING.toString());
            // The broker fabric is started, and its listener applied, before the venue fabric
            // starts.
            getBrokerFabric().start(locationsToUse);
            getConfig(brokerFabricPostStartListener).apply(getBrokerFabric());
    
            LOG.info("Starting venue fabric in {}", locationsToUse);
            getVenueFabric().start(locationsToUse);
            getConfig(venueFabricPostStartListener).apply(getVenueFabric());
    
            // Create actors requested by venues
            LOG.debug("Subscribe to all requestNewActor events");
            // A null producer subscribes to REQUEST_ACTOR from every entity. A spec without an id
            // is rejected with IllegalArgumentException before any creation.
            subscribe(null, Venue.REQUEST_ACTOR, new SensorEventListener<ActorSpec>() {
                @Override public void onEvent(SensorEvent<ActorSpec> event) {
                    ActorSpec spec = event.getValue();
                    Preconditions.checkArgument(spec.hasId(), "Actor spec must have ID set in "+Venue.REQUEST_ACTOR+" event");
                    doCreateActor(spec);
                }
            });
    
            // Each entry is read for type, displayName, description, config, immovable and
            // actorId.
            List<Map<String, ?>> initialActors = getConfig(INITIAL_ACTORS);
            
            if (initialActors != null && initialActors.size() > 0) {
                LOG.info("Starting {} initial actor(s)", initialActors.size());
                List<Runnable> creationTasks = Lists.newArrayList();
                for (final Map<String, ?> actorConfig : initialActors) {
                    // One task per entry, run in parallel. Two entries with the same actorId
                    // collide in doCreateActor's duplicate check, and one of them throws.
                    creationTasks.add(new Runnable() {
                        @Override public void run() {
                            ActorSpec spec = new ActorSpec(
                                    JavaGroovyEquivalents.asString(actorConfig.get("type")), 
                                    JavaGroovyEquivalents.asString(actorConfig.get("displayName")), 
                                    JavaGroovyEquivalents.asString(actorConfig.get("description")), 
                                    (Map<String, Object>)actorConfig.get("config"), 
                                    (Boolean.TRUE.equals(actorConfig.get("immovable")) ? ActorSpec.ActorMovability.IMMOVABLE : ActorSpec.ActorMovability.MOVABLE));
                            // A null actorId leaves the spec without an id, so populateActorSpec
                            // generates a random one.
                            spec.setId(JavaGroovyEquivalents.asString(actorConfig.get("actorId")));
                            doCreateActor(spec);
                        }});
                }
                try {
                    // get blocks until every creation task has finished.
                    getExecutionContext().submit((Task) new ParallelTask(creationTasks)).get();
                } catch (Exception e) {
                    Exceptions.propagate(e);
                }
            } else {
                LOG.info("Starting no initial actors, as none defined");
            }
            
            // Status is recomputed from live counts, since STARTING was set before any broker or
            // venue existed.
            setAttribute(SERVICE_UP, true);
            updateMontereyStatus(getVenues().size(), getBrokers().size());
            // Moves to RUNNING only from STARTING, so a state that was changed while starting is
            // left alone.
            if (getAttribute(SERVICE_STATE) == Lifecycle.STARTING) {
                setAttribute(SERVICE_STATE, Lifecycle.RUNNING);
            }

        } catch (Throwable t) {
            // Any failure marks the entity ON_FIRE and is rethrown unchecked; children created so
            // far are kept.
            setAttribute(SERVICE_STATE, Lifecycle.ON_FIRE);
            throw Exceptions.propagate(t);
        }
    }

    @Override
    public void stop() {
        // Cleared first, so status events fired during teardown cannot overwrite the STOPPING
        // status.
        networkRunning = false;
        setAttribute(NETWORK_STATUS, MontereyNetworkStatus.NetworkStatus.STOPPING.toString());
        setAttribute(SERVICE_STATE, Lifecycle.STOPPING);

        // Policies are destroyed first, so none acts on venues or actors while the network is torn
        // down.
        if (followTheSunPolicy != null) followTheSunPolicy.destroy();
        for (LoadBalancingPolicy policy : loadBalancingPolicies) {
            policy.destroy();
        }
        for (AutoScalerPolicy policy : autoScalerPolicies) {
            policy.destroy();
        }
        
        // Send a stop event to all actors
        try {
            // The registry is null when start never reached its creation; the kill transition is
            // skipped then, but the fabrics are still stopped in the finally block.
            if (montereyEntityRegistry != null) {
                NetworkKillTransition transition = new NetworkKillTransition();
                transition.setBrooklynAdapter(montereyEntityRegistry);
                transition.execute();
            }
        } catch (Exception e) {
            LOG.warn("Error executing transition to stop monterey network; attempting to continue...", e);
            setAttribute(SERVICE_STATE, Lifecycle.ON_FIRE);
            // The exception propagates only after the finally block has tried to stop every
            // fabric.
            throw Exceptions.propagate(e);
        } finally {
            try {
                // Each getter can return null if start failed early, hence the separate checks.
                // Venues stop first, then external venues, and brokers stop last.
                DynamicFabric venueFabric = getVenueFabric();
                BasicStartableEntity externalVenuesParent = getExternalVenuesParent();
                DynamicFabric brokerFabric = getBrokerFabric();
                if (venueFabric != null) {
                    venueFabric.stop();
                }
                if (externalVenuesParent != null) {
                    externalVenuesParent.stop();
                }
                if (brokerFabric != null) {
                    brokerFabric.stop();
                }
            } catch (RuntimeException e) {
                setAttribute(SERVICE_STATE, Lifecycle.ON_FIRE);
                throw e;
            } finally {
                if (transitionLockHealthChecker != null) {
                    transitionLockHealthChecker.shutdown();
                }
                // SERVICE_UP and the STOPPED network status are set on every path, even when a
                // stop step failed.
                setAttribute(SERVICE_UP, false);
                setAttribute(NETWORK_STATUS, MontereyNetworkStatus.NetworkStatus.STOPPED.toString());
                // STOPPED is set only from STOPPING; an ON_FIRE state set by a failed transition
                // or fabric stop is kept.
                if (getAttribute(SERVICE_STATE) == Lifecycle.STOPPING) {
                    setAttribute(SERVICE_STATE, Lifecycle.STOPPED);
                }
            }
        }
    } 

    public void restart() {
        // Restarting is unsupported; callers must use stop and start.
        throw new UnsupportedOperationException();
    }

    @Override
    public Venue registerVenue(String venueId, String jmxConnectionUrl, String locationId) {
        // Both the id and the JMX URL are required; locationId may be null.
        Preconditions.checkNotNull(venueId, "venueId");
        Preconditions.checkNotNull(jmxConnectionUrl, "jmxConnectionUrl");
        LOG.info("Registering external venue {}, {}, location {}", new Object[] {venueId, jmxConnectionUrl, locationId});
        
        Location location = null;
        if (locationId != null) {
            // Searches the application's locations by id; an unknown id logs a warning and the
            // venue is created with a null location.
            location = Iterables.find(getApplication().getLocations(), EntityPredicates.locationIdEqualTo(locationId), null);
            if (location == null) {
                LOG.warn("Unknown location {} when registering venue {}", locationId, venueId);
            }
        }
        
        Class<? extends MessageBroker> brokerClazz = getConfig(BROKER_TYPE);
        ActorMigrationMode actorMigrationMode = getConfig(ACTOR_MIGRATION_MODE);
        // Maps the configured broker class and migration mode to a type string; a combination
        // absent from brokerClazzToType gives null.
        String brokerType = getBrokerType(brokerClazz, actorMigrationMode);

        // Single-entry map from the configured mode to its own string form.
        Map<ActorMigrationMode, String> jmsAdminProperties = MutableMap.<ActorMigrationMode, String>of(actorMigrationMode, actorMigrationMode.toString());
        ExternalVenue venue = getEntityManager().createEntity(EntitySpecs.spec(ExternalVenue.class)
        		.configure("venueId", venueId)
        		.configure("jmxServiceUrl", jmxConnectionUrl)
        		.configure("brokerType", brokerType)
        		.configure("jmsAdminProperties", jmsAdminProperties)
        		.configure("location", location)
        		.parent(getExternalVenuesParent()));
        // The venue is managed before connect is called.
        Entities.manage(venue);
        venue.connect();

        // Status is refreshed because the venue count has just changed.
        updateMontereyStatus(getVenues().size(), getBrokers().size());

        return venue;
    }

    @Override
    public FollowTheSunPolicy createFollowTheSunPolicy(AttributeSensor actorUsageSensor) {
        // Model named followTheSun-model, typed with venues as containers and actors as items.
        DefaultFollowTheSunModel followTheSunModel = new DefaultFollowTheSunModel<Venue, Actor>("followTheSun-model");
        
        // Each call adds another Venue-filtered group as a child of this network.
        DynamicGroup venueGroup = addChild(EntitySpecs.spec(DynamicGroup.class)
                .displayName("Monterey Venues")
                .configure(DynamicGroup.ENTITY_FILTER, Predicates.instanceOf(Venue.class)));
        Entities.manage(venueGroup);
        Group actorGroup = getActorsGroup();
        
        // The pool is parented to this network; the venue group supplies containers and the actors
        // group supplies items.
        FollowTheSunPool followTheSunPool = new FollowTheSunPool(this);
        followTheSunPool.setContents(venueGroup, actorGroup);
        Entities.manage(followTheSunPool);
        
        // The policy is named actor-follow-the-sun, with minPeriodBetweenExecs of 500 and default
        // parameters, and is attached to the pool.
        followTheSunPolicy = new FollowTheSunPolicy(
                MutableMap.of("name", "actor-follow-the-sun", "minPeriodBetweenExecs", 500), 
                actorUsageSensor, 
                followTheSunModel,
                FollowTheSunParameters.newDefault()
        );
        followTheSunPool.addPolicy(followTheSunPolicy);

        LOG.info("Created follow-the-sun policy");
        
        return followTheSunPolicy;
    }
    
    @Override
    public void createLoadBalancingPolicy(Location clusterLocation, AttributeSensor actorLoadSensor) {
        // An always-true filter puts every actor in the location under load balancing.
        createLoadBalancingPolicy(clusterLocation, Predicates.<Actor>alwaysTrue(), actorLoadSensor);
    }
    
    @Override
    public void createLoadBalancingPolicy(Location clusterLocation, Closure actorFilter, AttributeSensor actorLoadSensor) {
        // The Groovy closure is converted to a Predicate and delegated to the main overload.
        createLoadBalancingPolicy(clusterLocation, GroovyJavaMethods.<Actor>predicateFromClosure(actorFilter), actorLoadSensor);
    }
    
    @Override
    public void createLoadBalancingPolicy(Location clusterLocation, Predicate actorFilter, AttributeSensor actorLoadSensor) {
        final Entity parent = this;
        // The location name suffixes every group, model and policy name, so two locations with the
        // same name get the same names.
        final String nameSuffix = clusterLocation.getName();
        
        // The venue group admits entities that are both Venue instances and in clusterLocation.
        DynamicGroup venueGroup = getEntityManager().createEntity(EntitySpecs.spec(DynamicGroup.class)
                .parent(parent)
                .displayName("venue-group-"+nameSuffix)
                .configure(DynamicGroup.ENTITY_FILTER, Predicates.and(Predicates.instanceOf(Venue.class), EntityPredicates.inLocation(clusterLocation))));
        Entities.manage(venueGroup);
        
        DefaultBalanceablePoolModel<Venue, Actor> balanceablePoolModel = new DefaultBalanceablePoolModel<Venue, Actor>("pool-model-"+nameSuffix);
        
        // Item group of actors matching actorFilter that sit in the venues of venueGroup.
        ItemsInContainersGroup actorGroup = new ItemsInContainersGroup(
                MutableMap.of("displayName", "actors in "+nameSuffix, "itemFilter", actorFilter), parent);
        actorGroup.setContainers(venueGroup);
        Entities.manage(actorGroup);
        
        BalanceableWorkerPool loadBalancingPool = new BalanceableWorkerPool(MutableMap.of(), parent);
        loadBalancingPool.setContents(venueGroup, actorGroup);
        Entities.manage(loadBalancingPool);
        
        LoadBalancingPolicy loadBalancingPolicy = new LoadBalancingPolicy(
                MutableMap.of("name", "actor-balancer-"+nameSuffix, "minPeriodBetweenExecs", 500), 
                actorLoadSensor, 
                balanceablePoolModel);

        // The policy runs on the pool; it is also listed for stop and the pool is kept for
        // createResizingPolicy.
        loadBalancingPool.addPolicy(loadBalancingPolicy);
        loadBalancingPolicies.add(loadBalancingPolicy);
        // A second call for an equal location replaces the pool in the map, while the policy list
        // keeps both policies.
        loadBalancingPools.put(clusterLocation, loadBalancingPool);
        
        LOG.info("Created load-balancing policy for venues in location {}", clusterLocation);
    }
    
    @Override
    public void createResizingPolicy(Location clusterLocation) {
        // An empty flag map and a null resizable mean defaults apply and the venue cluster is
        // found by location.
        createResizingPolicy(Maps.<String, Object>newLinkedHashMap(), clusterLocation, null);
    }

    @Override
    public void createResizingPolicy(Map flags, Location clusterLocation) {
        createResizingPolicy(flags, clusterLocation, null);
    }

    @Override
    public void createResizingPolicy(Location clusterLocation, final Resizable resizable) {
        createResizingPolicy(Maps.<String, Object>newLinkedHashMap(), clusterLocation, resizable);
    }

    @Override
    public void createResizingPolicy(Map flags, final Location clusterLocation, final Resizable resizable) {
        Resizable toResize = resizable;
        if (toResize == null) {
	        // Picks the first venue cluster whose first location lies within clusterLocation; a
	        // cluster with no locations never matches.
	        toResize = Iterables.find(getVenueClusters(), new Predicate<Entity>() {
	            @Override public boolean apply(Entity input) {
	                Location venueLoc = Iterables.getFirst(input.getLocations(), null);
	                if (venueLoc != null && clusterLocation.containsLocation(venueLoc)) {
	                    return true;
	                } else {
	                    return false;
	                }
	            }
	        }, null);

	        if (toResize == null) {
	            // Thrown when no cluster matched; the message lists the candidate clusters.
	            throw new IllegalStateException("No venue-cluster found in location "+clusterLocation+"; contenders were "+getVenueClusters());
	        }
        }
        
        // Resizes by casting the entity to Resizable; it is used by the autoscaler.
        ResizeOperator resizeOperator = new ResizeOperator() {
            @Override public Integer resize(Entity entity, Integer desiredSize) {
                return ((Resizable)entity).resize(desiredSize);
            }
        };
        
        final String nameSuffix = clusterLocation.getName();
        // Defaults are added first and the caller's flags last, so flags override them:
        // {minPoolSize:3} gives a minimum pool size of 3 instead of 1.
        Map allflags = MutableMap.builder()
                .put("name", "monterey-resizer-"+nameSuffix)
                .put("minPoolSize", 1)
                .put("minPeriodBetweenExecs", 500)
                .put("resizeOperator", resizeOperator)
                .putAll(flags)
                .build();

        // The pool must already exist from createLoadBalancingPolicy for the same location, or an
        // IllegalStateException is thrown.
        BalanceableWorkerPool loadBalancingPool = loadBalancingPools.get(clusterLocation);
        if (loadBalancingPool == null) {
            throw new IllegalStateException("No load-balancer policy/pool associated with location "+clusterLocation+"; "+
                    "cannot create resizing policy");
        }

        // The pool resizes the chosen cluster, and the autoscaler is attached to that pool.
        loadBalancingPool.setResizable(toResize);
        AutoScalerPolicy autoScalerPolicy = new AutoScalerPolicy(allflags);

        loadBalancingPool.addPolicy(autoScalerPolicy);
        autoScalerPolicies.add(autoScalerPolicy);
        
        LOG.info("Created resizing policy for venues in location {}, to resize {}", clusterLocation, toResize);
    }
    

    @Override
    public ActorProdder createActorProdder() {
        // Defaults to preserving received messages.
        return createActorProdder(true);
    }
    
    @Override
    public ActorProdder createActorProdder(boolean preserveReceivedMessages) {
        Class<? extends MessageBroker> brokerClazz = getConfig(BROKER_TYPE);
        ActorMigrationMode actorMigrationMode = getConfig(ACTOR_MIGRATION_MODE);
        String brokerType = getBrokerType(brokerClazz, actorMigrationMode);
        
        // The random suffix names both the pseudo venue id and the prodder, as pseudoVenueId-x and
        // prodder-x for a suffix x.
        String suffix = IdGenerator.makeRandomId(4);
        VenueId venueId = new VenueId("pseudoVenueId-"+suffix);
        
        // Empty properties; newJmsAdmin registers every current broker and starts the admin.
        JmsAdmin jmsAdmin = newJmsAdmin(brokerType, venueId, MutableMap.<String,String>of());
        try {
            return new ActorProdder(jmsAdmin, "prodder-"+suffix, preserveReceivedMessages);
        } catch (JMSException e) {
            // The admin is closed if the prodder cannot be built, then the JMSException is
            // rethrown unchecked.
            jmsAdmin.close();
            throw Exceptions.propagate(e);
        }
    }
    
    @Override
    public NoApiActorProdder createNoApiActorProdder() {
        Class<? extends MessageBroker> brokerClazz = getConfig(BROKER_TYPE);
        ActorMigrationMode actorMigrationMode = getConfig(ACTOR_MIGRATION_MODE);
        String brokerType = getBrokerType(brokerClazz, actorMigrationMode);
        
        String suffix = IdGenerator.makeRandomId(4);
        VenueId venueId = new VenueId("pseudoVenueId-"+suffix);
        
        JmsAdmin jmsAdmin = newJmsAdmin(brokerType, venueId, MutableMap.<String,String>of());
        try {
            return new NoApiActorProdder(jmsAdmin, "prodder-"+suffix);
        } catch (JMSException e) {
            throw Exceptions.propagate(e);
        }
    }
    
    /**
     * Keyed by a two-element list of broker class and migration mode. For example (QpidBroker,
     * USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH) gives qpid+plugin, and any combination not listed
     * gives null.
     */
    private static final Map<List<?>, String> brokerClazzToType = ImmutableMap.<List<?>, String>builder()
            .put(ImmutableList.of(ActiveMQBroker.class, ActorMigrationMode.USE_DURABLE_SUBSCRIPTION), "activemq")
            .put(ImmutableList.of(QpidBroker.class, ActorMigrationMode.USE_DURABLE_SUBSCRIPTION), "qpid")
            .put(ImmutableList.of(QpidBroker.class, ActorMigrationMode.USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH), "qpid+plugin")
            .build();

    /**
     * Broker type to JmsAdmin implementation class name, loaded reflectively; both qpid types use
     * the same class.
     */
    private static final Map<String, String> jmsAdminClazzMap = ImmutableMap.<String, String>builder()
            .put("activemq", "monterey.venue.jms.activemq.ActiveMqAdmin")
            .put("qpid", "monterey.venue.jms.qpid.QpidAdmin")
            .put("qpid+plugin", "monterey.venue.jms.qpid.QpidAdmin")
            .build();
    
    private String getBrokerType(Class<? extends MessageBroker> brokerClazz, ActorMigrationMode mode) {
        // ImmutableList compares element by element, so a freshly built list finds the matching
        // key.
        return brokerClazzToType.get(ImmutableList.of(brokerClazz, mode));
    }
    
    @Override
    public JmsAdmin newJmsAdmin(String brokerType, VenueId id, Map<String, String> properties) {
        try {
            // An unknown or null type throws IllegalArgumentException, which the catch below logs
            // and rethrows.
            if (!jmsAdminClazzMap.containsKey(brokerType)) throw new IllegalArgumentException("Unknown broker type "+brokerType+" in venue "+id); 

            String jmsAdminClassName = jmsAdminClazzMap.get(brokerType);
            // Loaded through JmsAdmin's class loader, and instantiated through a public
            // constructor that takes a Map.
            Class<JmsAdmin> jmsAdminClazz = (Class<JmsAdmin>)JmsAdmin.class.getClassLoader().loadClass(jmsAdminClassName);
            
            JmsAdmin jmsAdmin = jmsAdminClazz.getConstructor(Map.class).newInstance(properties);
            // Registers every broker present now by its BROKER_URL, then starts the admin for the
            // given id; brokers added later are not registered here.
            for (MessageBroker broker : getBrokers()) {
                jmsAdmin.addBroker(new BrokerId(broker.getAttribute(MessageBroker.BROKER_URL)));
            }
            jmsAdmin.start(id);
            return jmsAdmin;
        } catch(Exception e) {
            LOG.warn("Error creating JMS Admin for broker type {} in venue {}: {}", new Object[] { brokerType, id, e });
            throw Exceptions.propagate(e);
        }
    }
    
    @Override
    public void addActorType(String type, String strategy, Map config, Set bundles) {
        // Reads the current map, adds or replaces the entry, then sets the attribute again;
        // registering an existing type name replaces the old entry.
        Map<String, ActorType> actorTypes = getAttribute(REGISTERED_ACTOR_TYPES);
        if (actorTypes == null) {
            actorTypes = Maps.newLinkedHashMap();
        }
        
        actorTypes.put(type, new ActorType(type, strategy, config, bundles));
        
        setAttribute(REGISTERED_ACTOR_TYPES, actorTypes);
    }
    
    @Override
    public ActorType getTypeForActorSpec(ActorSpec spec) {
        // An unregistered type gets a new ActorType with the default strategy and empty config and
        // bundles, and that type is not registered.
        ActorType actorType = getActorTypes().get(spec.getType());
        return (actorType != null) ? actorType : newTypeForActorSpec(spec);
    }
    
    private ActorType newTypeForActorSpec(ActorSpec spec) {
        String strategy = getConfig(DEFAULT_ACTOR_STRATEGY);
        return new ActorType(spec.getType(), strategy, MutableMap.of(), MutableSet.of());
    }

    /**
     * Creates a new actor instance as specified, and returns its {@link ActorRef}
     */
    @Override
    public ActorRef createActor(ActorSpec actorSpec) {
        // A spec without an id gets a random one; an id that is already registered throws
        // IllegalArgumentException.
        Preconditions.checkNotNull(actorSpec, "actorSpec");
        Actor actor = doCreateActor(actorSpec);
        return actor.getActorRef();
    }

    /**
     * Creates a new actor instance as specified, in the given venue, and returns its {@link ActorRef}
     */
    @Override
    public ActorRef createActorInVenue(ActorSpec actorSpec, String venueId) {
        Preconditions.checkNotNull(actorSpec, "actorSpec");
        Preconditions.checkNotNull(venueId, "venueId");
        // Same as createActor, but the addition transition targets the named venue.
        Actor actor = doCreateActor(actorSpec, false,  venueId);
        return actor.getActorRef();
    }

    /**
     * Returns the {@link ActorRef} of the actor with the spec's id, creating that actor if it does not yet exist
     */
    @Override
    public ActorRef getOrCreateActor(ActorSpec actorSpec) {
        // Requires an id; an existing actor with that id is returned instead of a new one being
        // created.
        Preconditions.checkArgument(actorSpec.hasId(), "Actor spec must have id set for getOrCreateActor: "+actorSpec);
        Actor actor = doCreateActor(actorSpec, true);
        return actor.getActorRef();
    }

    @Override
    public ActorRef getOrCreateActorInVenue(ActorSpec actorSpec, String venueId) {
        Preconditions.checkArgument(actorSpec.hasId(), "Actor spec must have id set for getOrCreateActor: "+actorSpec);
        Preconditions.checkNotNull(venueId, "venueId");
        Actor actor = doCreateActor(actorSpec, true, venueId);
        return actor.getActorRef();
    }

    @Override
    public void execVenueAdditionTransition(VenueId venueId, Venue venue) {
        // The venue is registered before the transition, since the transition works through the
        // registry.
        montereyEntityRegistry.add(venueId, venue);
        VenueAdditionTransition transition = new VenueAdditionTransition(venueId);
        transition.setBrooklynAdapter(montereyEntityRegistry);
        try {
            transition.execute();
        } catch (TransitionFailureException e) {
            throw Exceptions.propagate(e);
        }
    }

    @Override
    public void execVenueShutdownTransition(VenueId venueId) {
        // A no-op when the registry has no venue manager for the id.
        if (montereyEntityRegistry.lookupVenueManager(venueId) != null) {
            VenueShutdownTransition transition = new VenueShutdownTransition(venueId);
            transition.setBrooklynAdapter(montereyEntityRegistry);
            try {
                transition.execute();
            } catch (TransitionFailureException e) {
                throw Exceptions.propagate(e);
            }
        }
    }

    void execBrokerAdditionTransition(BrokerId brokerId, MontereyBroker broker) {
        // The broker wrapper is registered before its transition, which resolves it through the
        // registry.
        montereyEntityRegistry.add(brokerId, broker);
        BrokerAdditionTransition transition = new BrokerAdditionTransition(brokerId);
        transition.setBrooklynAdapter(montereyEntityRegistry);
        try {
            transition.execute();
        } catch (TransitionFailureException e) {
            throw Exceptions.propagate(e);
        }
    }

    private void execActorAdditionTransition(String strategy, ActorSpec spec, VenueId venueId, Actor actor) {
        // Registers the actor under its actorId, then runs the transition with the registry as
        // adapter.
        montereyEntityRegistry.add(new BasicActorRef(actor.getActorId()), actor);
        ActorAdditionTransition transition;
        // With no venue id, the transition is built without one; otherwise it targets that venue.
        if (venueId != null) {
            transition = new ActorAdditionTransition(strategy, spec, venueId);
        } else {
            transition = new ActorAdditionTransition(strategy, spec);
        }
        transition.setBrooklynAdapter(montereyEntityRegistry);
        try {
            transition.execute();
        } catch (TransitionFailureException e) {
            throw Exceptions.propagate(e);
        }
    }
    
    @Override
    public void execActorTerminationTransition(ActorRef actorRef) {
        // Failures in this transition and in the migration one are rethrown unchecked through
        // Exceptions.propagate.
        ActorTerminationTransition transition = new ActorTerminationTransition(actorRef);
        transition.setBrooklynAdapter(montereyEntityRegistry);
        try {
            transition.execute();
        } catch (TransitionFailureException e) {
            throw Exceptions.propagate(e);
        }
    }
    
    @Override
    public void execActorMigrationTransition(ActorRef actorRef, VenueId oldVenueId, VenueId newVenueId) {
        ActorMigrationTransition transition = new ActorMigrationTransition(actorRef, oldVenueId, newVenueId);
        transition.setBrooklynAdapter(montereyEntityRegistry);
        try {
            transition.execute();
        } catch (TransitionFailureException e) {
            throw Exceptions.propagate(e);
        }
    }
    
    private ActorSpec populateActorSpec(ActorSpec spec) {
        // Type config is merged first and spec config second, so the spec wins: type {a:1,b:2}
        // with spec {b:3} gives {a:1,b:3}.
        ActorType actorType = getTypeForActorSpec(spec);
        
        // Create a copy of the spec, with a new ID (if initial ID was null) and pre-populated config values
        
        Map populatedConfig = MutableMap.builder()
                .putAll((actorType != null && actorType.config != null) ? actorType.config : ImmutableMap.of())
                .putAll((spec.getConfiguration() != null ? spec.getConfiguration() : ImmutableMap.of()))
                .build();
                
        // Keeps the caller's id, or generates a random one so that every populated spec has an id.
        String id = spec.hasId() ? spec.getId() : IdGenerator.makeRandomId(8); 
        ActorSpec populatedSpec = new ActorSpec(spec.getType(), spec.getDisplayName(), spec.getDescription(), populatedConfig, spec.getMovability());
        populatedSpec.id(id);
        
        return populatedSpec;
    }

    private Actor doCreateActor(ActorSpec rawSpec) {
        return doCreateActor(rawSpec, false, null /* venueId */);
    }

    private Actor doCreateActor(ActorSpec rawSpec, boolean ignoreIfPresent) {
        return doCreateActor(rawSpec, ignoreIfPresent, null /* venueId */);
    }

    private Actor doCreateActor(ActorSpec rawSpec, String venueId) {
        return doCreateActor(rawSpec, false, venueId);
    }
    
    private Actor doCreateActor(ActorSpec rawSpec, boolean ignoreIfPresent, String venueId) {
        // Populating first guarantees an id for the duplicate check and the registry key.
        ActorSpec spec = populateActorSpec(rawSpec);
        ActorType actorType = getTypeForActorSpec(spec);
        String actorStrategy = actorType.strategy;
        Actor actor;
    
        // The existence check, the entity creation and its registration run under one lock, so
        // those steps for different callers never interleave. Managing the entity, the transition
        // and the listener run after the lock is released.
        synchronized (actorCreationMutex) {
	        // With ignoreIfPresent set, an existing actor is returned; otherwise a duplicate id
	        // throws IllegalArgumentException.
	        Actor existingActor = montereyEntityRegistry.lookupActor(new BasicActorRef(spec.getId()));
	        if (existingActor != null) {
	            if (ignoreIfPresent) {
	                LOG.debug("Returning existing actor for {}", spec);
	                return existingActor;
	            } else {
	                throw new IllegalArgumentException("Cannot create actor, as actor already exists with id "+spec.getId());
	            }
	        }
	
	        LOG.info("Creating actor {}", spec);
	        String id = spec.getId();
	        actor = getEntityManager().createEntity(EntitySpecs.spec(Actor.class)
	                .parent(getActorsGroup())
	                .configure("actorId", id)
	                .configure("displayName", spec.getDisplayName())
	                .configure("description", spec.getDescription())
	                .configure("actorSpec", spec)
	                .configure("immovable", spec.getMovability() == ActorSpec.ActorMovability.IMMOVABLE));
	        // Registered inside the lock, so a concurrent caller with the same id sees this actor.
	        montereyEntityRegistry.add(new BasicActorRef(id), actor);
        }
        // Management and the transition run outside the lock, so creations with different ids can
        // overlap in these steps.
        Entities.manage(actor);

        this.execActorAdditionTransition(actorStrategy, spec, (venueId != null ? new VenueId(venueId) : null), actor);
    
        // The configured listener is called only after the addition transition succeeds.
        getConfig(actorPostStartListener).apply(actor);
    
        return actor;
    }
    
    private void updateMontereyStatus(int venueCount, int brokerCount) {
        // Not running does nothing. With venues ≥1 and brokers ≥1 the status is RUNNING; 0 venues
        // and 2 brokers give NO_VENUES; 2 venues and 0 brokers give NO_BROKERS; with both at 0 it
        // is NO_NETWORK unless the status is still STARTING.
        if(networkRunning) {
            if (venueCount >= 1 || brokerCount >= 1) {
                if (venueCount<1) {
                    setAttribute(NETWORK_STATUS, MontereyNetworkStatus.NetworkStatus.NO_VENUES.toString());
                } else if (brokerCount < 1) {
                    setAttribute(NETWORK_STATUS, MontereyNetworkStatus.NetworkStatus.NO_BROKERS.toString());
                } else {
                    setAttribute(NETWORK_STATUS, MontereyNetworkStatus.NetworkStatus.RUNNING.toString());
                }
            } else if (!MontereyNetworkStatus.NetworkStatus.STARTING.toString().equals(getAttribute(NETWORK_STATUS))) {
                setAttribute(NETWORK_STATUS, MontereyNetworkStatus.NetworkStatus.NO_NETWORK.toString());
            }
        }
    }

    private void postStartVenue(Venue venue) {
        // Counts are recomputed live rather than taken from the venue.
        updateMontereyStatus(getVenues().size(), getBrokers().size());
    }

    private void postStartBroker(MessageBroker broker) {
        // The broker's URL becomes its BrokerId, which is the key for both the wrapper and the
        // registry.
        String brokerUrl = broker.getAttribute(MessageBroker.BROKER_URL);
        BrokerId brokerId = new BrokerId(brokerUrl);
        MontereyBroker brokerWrapper = getEntityManager().createEntity(EntitySpecs.spec(MontereyBroker.class)
                .parent(getBrokerWrappersParent())
                .configure(MontereyBroker.BROKER, broker)
                .configure(MontereyBroker.BROKER_ID, brokerId));
        // The wrapper is managed before the addition transition, and status is refreshed after it.
        Entities.manage(brokerWrapper);
        execBrokerAdditionTransition(brokerId, brokerWrapper);
        updateMontereyStatus(getVenues().size(), getBrokers().size());
    }
    
    private <K> Object getFromMap(Map<K, ?> map, K key, Object defaultVal) {
        // A null value and a missing key both return defaultVal.
        Object result = map.get(key);
        return (result != null) ? result : defaultVal;
    }
}
