/*
 * Runs a Karaf OSGi container as a messaging venue. During start it deploys the configured
 * bundles, installs a venue feature chosen by broker type, writes venue settings into the OSGi
 * configuration admin over JMX, and then waits for the venue MBean. preStart creates a dynamic
 * group of the actors in this venue. connectSensors turns that group's membership changes into
 * balanceable-item events, sends venue notifications to the lock manager and to actor metrics, and
 * polls the venue MBean for liveness and broker URLs. The JMX steps share venueObjectName and
 * jmxHelper, so preStart (or callRebindHooks after a rebind) must set the object name before
 * postDriverStart and connectSensors use it.
 */
package monterey.brooklyn;

import brooklyn.enricher.RollingTimeWindowMeanEnricher;
import brooklyn.enricher.TimeWeightedDeltaEnricher;
import brooklyn.entity.Entity;
import brooklyn.entity.basic.Attributes;
import brooklyn.entity.basic.DynamicGroup;
import brooklyn.entity.basic.Entities;
import brooklyn.entity.java.JavaAppUtils;
import brooklyn.entity.messaging.activemq.ActiveMQBroker;
import brooklyn.entity.messaging.qpid.QpidBroker;
import brooklyn.entity.osgi.karaf.KarafContainerImpl;
import brooklyn.entity.proxying.EntitySpecs;
import brooklyn.event.AttributeSensor;
import brooklyn.event.SensorEvent;
import brooklyn.event.SensorEventListener;
import brooklyn.event.adapter.JmxHelper;
import brooklyn.event.adapter.JmxPostProcessors;
import brooklyn.event.basic.BasicAttributeSensor;
import brooklyn.event.feed.PollConfig;
import brooklyn.event.feed.jmx.JmxAttributePollConfig;
import brooklyn.event.feed.jmx.JmxFeed;
import brooklyn.event.feed.jmx.JmxNotificationSubscriptionConfig;
import brooklyn.policy.loadbalancing.BalanceableContainer;
import brooklyn.util.JavaGroovyEquivalents;
import brooklyn.util.MutableMap;
import brooklyn.util.exceptions.Exceptions;
import brooklyn.util.internal.Repeater;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.net.URISyntaxException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.TabularData;

import monterey.actor.ActorSpec;
import monterey.brooklyn.qpid.QpidMontereyBroker;
import monterey.control.VenueManager;
import monterey.venue.management.ActorMigrationMode;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.VenueId;
import monterey.venue.management.jmx.VenueControllerMBean;
import monterey.venue.management.jmx.VenueInboundControlToJmx;
import monterey.venue.management.jmx.VenueNotificationListenerToVenueOutboundListener;
import monterey.venue.management.metrics.VenueMetrics;

import org.osgi.jmx.JmxConstants;

public class KarafVenueImpl extends KarafContainerImpl implements KarafVenue {

    public static final String VENUE_SERVICE_CFG = "etc/monterey.venue.service.cfg";

    /**
     * The OSGi core framework MBean and the configuration-admin MBean. postDriverStart waits for
     * the first before deploying bundles, and updateMontereyVenueServiceProperties calls
     * getProperties and update on the second.
     */
    public static final String OSGI_FRAMEWORK = "osgi.core:type=framework,version=1.5";
    public static final String OSGI_COMPENDIUM = "osgi.compendium:service=cm,version=1.3";

    /**
     * Maps a broker entity class to the suffix of the venue feature installed in postDriverStart.
     * Both Qpid classes map to "qpid", so either one installs "venue-qpid". Lookup is by exact
     * class key, so a class not listed here gives a null broker type.
     */
    private static final Map<Class, String> brokerClassFeatureNameMap = Maps.newLinkedHashMap(); 
    
    static {
        brokerClassFeatureNameMap.put(ActiveMQBroker.class, "activemq");
        brokerClassFeatureNameMap.put(QpidBroker.class, "qpid");
        brokerClassFeatureNameMap.put(QpidMontereyBroker.class, "qpid");
    }
    
    /**
     * Transient state is rebuilt rather than persisted. The object name is set in preStart or
     * callRebindHooks. The feed and the lock manager are created in connectSensors, so
     * getVenueLockManager returns null before that runs.
     */
    private transient ObjectName venueObjectName;
    private transient JmxFeed jmxFeed;
    private transient VenueManager venueLockManager;
    
    /**
     * The convenience constructors delegate to the (properties, parent) form, passing an empty
     * linked map or a null parent.
     */
    public KarafVenueImpl() {
        this(Maps.newLinkedHashMap(), null);
    }
    public KarafVenueImpl(Map properties) {
        this(properties, null);
    }
    public KarafVenueImpl(Entity parent) {
        this(Maps.newLinkedHashMap(), parent);
    }
    public KarafVenueImpl(Map properties, Entity parent) {
        super(properties, parent);
    }

    @Override
    public String getVenueId() {
        return getConfig(VENUE_ID);
    }
    /**
     * Builds a new VenueId from the configured string on each call.
     */
    public VenueId getVenueIdStronglyTyped() {
        return new VenueId(getVenueId());
    }

    /**
     * Holds the feature suffix chosen in postDriverStart ("activemq" or "qpid"), not the broker
     * class. It is null until then.
     */
    public String getBrokerType() {
        return getAttribute(BROKER_TYPE);
    }

    @Override
    public DynamicGroup getActorsGroup() {
        return getAttribute(ACTORS_GROUP);
    }
    
    @Override
    public VenueManager getVenueLockManager() {
        return venueLockManager;
    }

    @Override
    public void setMetricsNotificationPeriod(int periodMillis) {
        // The venue MBean is written first. If that JMX call throws, the sensor is left unchanged,
        // so the sensor only reflects values the venue accepted.
        jmxHelper.setAttribute(venueObjectName, "MetricsNotificationPeriod", periodMillis);
        setAttribute(METRICS_NOTIFICATION_PERIOD, periodMillis);
    }

    @Override
    public void setActorMetricsMessageSourceCountingEnablement(boolean enabled) {
        // Follows the same pattern as setMetricsNotificationPeriod: write to the MBean, then
        // mirror the value in the sensor.
        jmxHelper.setAttribute(venueObjectName, "ActorMetricsMessageSourceCountingEnablement", enabled);
        setAttribute(ACTOR_METRICS_MESSAGE_SOURCE_COUNTING_ENABLEMENT, enabled);
    }

    /**
     * Tells the driver lookup which interface to resolve. KarafVenueSshDriver implements it.
     */
    public Class getDriverInterface() {
        return KarafVenueDriver.class;
    }
    
    @Override
    protected void callRebindHooks() {
        // After a rebind the transient object name and JMX helper are gone, so they are rebuilt
        // here before the superclass hooks run.
        venueObjectName = Venues.getVenueMBeanName(getVenueId());

        jmxHelper = new JmxHelper(this);
        jmxHelper.connect(0);

        super.callRebindHooks();
    }

    @Override
    public void preStart() {
        super.preStart();

        // set attributes visible as soon as possible
        setAttribute(Attributes.JMX_CONTEXT, "jmxrmi");
        // Lifecycle flags start false so that they are readable before the venue is up.
        setAttribute(PLANNED_TERMINATING, false);
        setAttribute(TERMINATED, false);
        
        // The group's filter selects actors whose venue id matches this venue. It is parented
        // under this venue's parent rather than under the venue, and it must be managed explicitly
        // after creation.
        DynamicGroup actors = getEntityManager().createEntity(EntitySpecs.spec(DynamicGroup.class)
                .displayName("Actors at "+getVenueId())
                .configure(DynamicGroup.ENTITY_FILTER, EntityPredicates.actorInVenue(getVenueId()))
                .parent(getParent()));
        setAttribute(ACTORS_GROUP, actors);
        Entities.manage(actors);
        
        // set up object names
        venueObjectName = Venues.getVenueMBeanName(getVenueId());
    }

    @Override
    public void postDriverStart() {
        super.postDriverStart();
        
        // record the JMX connector URL
        setAttribute(JMX_SERVICE_URL, JmxHelper.toConnectorUrl(this));

        // The single JMX_TIMEOUT value bounds the connection and each later wait for an MBean.
        long timeout = getConfig(JMX_TIMEOUT);
        jmxHelper.connect(timeout);
        
        // Deploy bundles
        List<String> bundles = getConfig(MontereyNetwork.BUNDLES);
        // With no bundles configured, deployment and the wait for the framework MBean are both
        // skipped.
        if (bundles != null) {
            jmxHelper.assertMBeanExistsEventually(JmxHelper.createObjectName(OSGI_FRAMEWORK), timeout);
            for (String bundle : bundles) {
                try {
                    deployBundle(bundle);
                } catch (URISyntaxException urise) {
                    // A malformed bundle URI is logged and skipped so that the remaining bundles
                    // still deploy.
                    LOG.warn("Could not parse bundle URI {} - {}", bundle, urise);
                }
            }
        }
        emit(Attributes.LOCATION_CHANGED, null);
        
        // Install the venue feature for the broker type
        String brokerType = brokerClassFeatureNameMap.get(getConfig(MontereyNetwork.BROKER_TYPE));
        setAttribute(BROKER_TYPE, brokerType);
        
        installFeature(String.format("venue-%s", brokerType));
        
        // Configure monterey.venue.service
        updateMontereyVenueServiceProperties();

        // assert that the Monterey MBean is present
        jmxHelper.assertMBeanExistsEventually(venueObjectName, timeout);
        
        // Now configure
        setMetricsNotificationPeriod(getConfig(METRICS_NOTIFICATION_PERIOD));
        // Both setters write to the venue MBean, so they must run after the MBean wait above.
        setActorMetricsMessageSourceCountingEnablement(getConfig(ACTOR_METRICS_MESSAGE_SOURCE_COUNTING_ENABLEMENT));
    }

    @Override
    protected void connectSensors() {
        super.connectSensors();
        // SERVICE_UP is removed from the superclass registry so that the JMX feed below and
        // postStart are what set it.
        sensorRegistry.removeSensor(SERVICE_UP);

        // TODO move out of feed once known it's up?
        VenueControllerMBean venueControllerMBean = jmxHelper.getProxyObject(venueObjectName, VenueControllerMBean.class);
        // The lock manager controls the venue through this MBean proxy. It must exist before the
        // notification listener and the feed's error handler below, because both of them use it.
        VenueInboundControlToJmx venueInboundControl = new VenueInboundControlToJmx(getVenueIdStronglyTyped(), venueControllerMBean);
        venueLockManager = new VenueLockManagerImpl(this, getVenueIdStronglyTyped(), venueInboundControl);

        // A null producer subscribes the group to VENUE_ID on any entity, so membership is
        // re-evaluated when an actor moves between venues.
        getActorsGroup().addSubscription(null, Actor.VENUE_ID);
        
        // propagate actor membership changes as balanceable item events
        subscribe(getActorsGroup(), DynamicGroup.MEMBER_ADDED, new SensorEventListener<Entity>() {
            @Override public void onEvent(SensorEvent<Entity> event) {
                // Each actor that joins the group is announced as an added item, which makes it
                // visible to load-balancing policies on this container.
                emit(BalanceableContainer.ITEM_ADDED, event.getValue());
            }});
        subscribe(getActorsGroup(), DynamicGroup.MEMBER_REMOVED, new SensorEventListener<Entity>() {
            @Override public void onEvent(SensorEvent<Entity> event) {
                // Actors that leave the group are announced as removed items in the same way.
                emit(BalanceableContainer.ITEM_REMOVED, event.getValue());
            }});

        // Per-second rates are derived from the total counters, which the venue-metrics
        // notification handler below sets.
        addEnricher(TimeWeightedDeltaEnricher.getPerSecondDeltaEnricher(this,
                TOTAL_MESSAGES_RECEIVED, MESSAGES_RECEIVED_PER_SECOND));
        addEnricher(TimeWeightedDeltaEnricher.getPerSecondDeltaEnricher(this,
                TOTAL_MESSAGES_SENT, MESSAGES_SENT_PER_SECOND));
        // TODO add event count enricher (smarter measure than R+S)
        addEnricher(new RollingTimeWindowMeanEnricher<Double>(this,
                MESSAGES_RECEIVED_PER_SECOND, AVG_MESSAGES_RECEIVED_PER_SECOND,
                MESSAGING_PER_SECOND_PERIOD.intValue()));
        // Both averages are rolling means of the per-second rates over
        // MESSAGING_PER_SECOND_PERIOD.
        addEnricher(new RollingTimeWindowMeanEnricher<Double>(this,
                MESSAGES_SENT_PER_SECOND, AVG_MESSAGES_SENT_PER_SECOND,
                MESSAGING_PER_SECOND_PERIOD.intValue()));

        jmxHelper.addNotificationListener(venueObjectName, new NotificationListener() {
            public void handleNotification(Notification notif, Object callback) {
                // Only the new-actor request type is handled here. Its user data is expected to be
                // an ActorSpec and is re-emitted as REQUEST_ACTOR.
                if (notif.getType().equals("monterey.event.requestNewActor")) {
                    ActorSpec actorSpec = (ActorSpec) notif.getUserData();
                    emit(KarafVenue.REQUEST_ACTOR, actorSpec);
                }
            }});
        
    	// Passes the venue MBean's notifications to the lock manager's outbound listener.
    	jmxHelper.addNotificationListener(venueObjectName, new VenueNotificationListenerToVenueOutboundListener(venueLockManager.getVenueOutboundListener()));	

        // Notification subscriptions need a target sensor. The handlers below set the real
        // attributes themselves and return UNSET, so this sensor is never written.
        AttributeSensor<Object> IGNORED_ATTRIBUTE = new BasicAttributeSensor<Object>(Object.class, "monterey.venue.ignored", "ignored (dummy) attribute");
        // Polls every 500 ms. SERVICE_UP is true whenever reading VenueId succeeds.
        jmxFeed = JmxFeed.builder()
                .entity(this)
                .period(500, TimeUnit.MILLISECONDS)
                .pollAttribute(new JmxAttributePollConfig<Boolean>(SERVICE_UP)
                        .objectName(venueObjectName)
                        .attributeName("VenueId")
                        .onSuccess(Functions.constant(true))
                        .onError(new Function<Exception, Boolean>() {
                            @Override
                            public Boolean apply(@Nullable Exception exception) {
                                // The isFailed guard means only the first JMX error marks the lock
                                // manager failed and logs a warning. Later errors only report
                                // SERVICE_UP as false.
                                if (!venueLockManager.isFailed()) {
                                    String msg = String.format("Detected failure of %s; cannot reach %s over JMX via %s", KarafVenueImpl.this, venueObjectName, jmxHelper.getUrl());
                                    LOG.warn(msg);
                                    venueLockManager.setFailed(new Exception(msg));
                                }
                                return false;
                            }
                        }))
                .pollAttribute(new JmxAttributePollConfig<Collection<String>>(BROKER_URLS)
                        .objectName(venueObjectName)
                        .attributeName("BrokerUrls"))
                .pollAttribute(new JmxAttributePollConfig<String>(PRIMARY_BROKER_URL)
                        .objectName(venueObjectName)
                        .attributeName("PrimaryBrokerUrl"))
                .subscribeToNotification(new JmxNotificationSubscriptionConfig<Object>(IGNORED_ATTRIBUTE)
                        .objectName(venueObjectName)
                        .notificationFilter(JmxNotificationFilters2.matchesType("monterey.event.metrics.venue"))
                        .onNotification(new Function<Notification, Object>() {
                            @Override
                            public Object apply(@Nullable Notification notif) {
                                VenueMetrics metrics;
                                try {
                                    // The user data must be CompositeData. An OpenDataException
                                    // while decoding it is rethrown unchecked.
                                    metrics = VenueMetrics.fromJmxCompositeData((CompositeData) notif.getUserData());
                                } catch (OpenDataException e) {
                                    throw Exceptions.propagate(e);
                                }
                                setAttribute(NUM_ACTORS, metrics.getNumActors());
                                setAttribute(TOTAL_MESSAGES_RECEIVED, metrics.getTotalMessagesReceived());
                                setAttribute(TOTAL_MESSAGES_SENT, metrics.getTotalMessagesSent());
                                setAttribute(QUEUE_LENGTH, metrics.getQueueLength());
                                // Returning UNSET keeps the feed from writing the dummy sensor.
                                return PollConfig.UNSET;
                            }
                        }))
                .subscribeToNotification(new JmxNotificationSubscriptionConfig<Object>(IGNORED_ATTRIBUTE)
                        .objectName(venueObjectName)
                        .notificationFilter(JmxNotificationFilters2.matchesType("monterey.event.metrics.actors"))
                        .onNotification(new Function<Notification, Object>() {
                            @Override
                            public Object apply(@Nullable Notification notif) {
                                // Each row's key is a list whose first element is the actor id.
                                // The row's columns are passed to that actor as its metrics.
                                Map<List<?>, Map<String,Object>> table = JmxPostProcessors.tabularDataToMapOfMaps((TabularData) notif.getUserData());
                                for (Map.Entry<List<?>, Map<String,Object>> entry : table.entrySet()) {
                                    String actorId = JavaGroovyEquivalents.asString(entry.getKey().get(0));
                                    Actor actor = findMontereyNetwork().getActor(new BasicActorRef(actorId));
                                    // Ids that don't resolve to an actor in the network are
                                    // skipped.
                                    if (actor != null) {
                                        actor.onMetricsChanged(entry.getValue());
                                    }
                                }
                                return PollConfig.UNSET;
                            }
                        }))
                .build();
        // Connect attribute-sensors to MXBeans
        JavaAppUtils.connectMXBeanSensors(this, jmxAdapter);
    }

    protected void postStart() {
        // The venue is registered with the ancestor network before SERVICE_UP is set to true. The
        // feed's SERVICE_UP polls also write this sensor.
        findMontereyNetwork().execVenueAdditionTransition(getVenueIdStronglyTyped(), this);
        setAttribute(SERVICE_UP, true);
    }
    
    @Override
    public Set<Actor> getBalanceableItems() {
        // Builds a new insertion-ordered set from the current group members on each call, casting
        // each member to Actor.
        Set<Actor> result = Sets.newLinkedHashSet();
        for (Entity e : getActorsGroup().getMembers()) {
            result.add((Actor)e);
        }
        return result;
    }

    private void updateMontereyVenueServiceProperties() {
        // Reads the current properties of the monterey.venue.service configuration, merges extra
        // keys into that table, and writes the whole table back.
        TabularData table = (TabularData) jmxHelper.operation(OSGI_COMPENDIUM, "getProperties", "monterey.venue.service");
        
        // The venue name falls back to the venue id when the display name is null or empty by
        // Groovy truth.
        Map<String,String> additionalVals = MutableMap.<String,String>builder()
                .put("monterey.venue-id", getVenueId())
                .put("monterey.venue-type", "brooklyn")
                .put("monterey.broker-type", getBrokerType())
                .put("monterey.venue-name", JavaGroovyEquivalents.groovyTruth(getDisplayName()) ? getDisplayName() : getVenueId())
                .put("monterey.actor-migration-mode", getConfig(ACTOR_MIGRATION_MODE).name())
                .build();
        
        // Get JMS details (to communicate with JMS broker)
        Map clientConfig = getConfig(MontereyNetwork.BROKER_CONFIG);
        // Each entry of the nested clientConfig map becomes monterey.jms-admin.<key>. For example,
        // key "url" becomes "monterey.jms-admin.url". Keys and values must be Strings because of
        // the casts.
        Map<?, ?> jmsProperties = (Map) clientConfig.get("clientConfig");
        if (jmsProperties != null) {
            for (Map.Entry<?,?> entry : jmsProperties.entrySet()) {
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();
                additionalVals.put("monterey.jms-admin."+key, value);
            }
        }

        // Get the deployed actor factories
        for (Map.Entry<?,?> entry : ((Map<?,?>)getConfig(ACTOR_FACTORIES)).entrySet()) {
            // Actor factory entries are prefixed in the same way, as monterey.actor-factory.<key>.
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            additionalVals.put("monterey.actor-factory."+key, value);
        }
        
        try {
            for (Map.Entry<String,String> entry : additionalVals.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Each value becomes a Key/Type/Value row of the OSGi property type. Any existing
                // row with the same key is removed first, because TabularData.put rejects a
                // duplicate index.
                CompositeData data = new CompositeDataSupport(JmxConstants.PROPERTY_TYPE, 
                        MutableMap.<String,Object>of("Key", key, "Type", "String", "Value", value));
                table.remove(data.getAll(new String[] {"Key"}));
                table.put(data);
            }
        } catch (OpenDataException e) {
            throw Exceptions.propagate(e);
        }
        
        LOG.info("Updating monterey-service configuration with changes {}", additionalVals);
        
        if (LOG.isTraceEnabled()) {
            LOG.trace("Updating monterey-service configuration with new configuration {}", table);
        }

        // Sends the whole merged table, not only the changes, to the configuration admin's update
        // operation.
        jmxHelper.operation(OSGI_COMPENDIUM, "update", "monterey.venue.service", table);
    }
    
    // Installs the feature via Karaf's features MBean, retrying until the call succeeds
    public void installFeature(final String featureName) {
        try {
            LOG.info("Installing feature {} via JMX", featureName);
            // Retries up to 40 times, 500 ms apart, giving at most 20 seconds of attempts, and
            // stops sooner if JMX_TIMEOUT elapses. An attempt counts as failed only when the JMX
            // call throws. rethrowException rethrows that exception if every attempt fails.
            Repeater.create("Wait for Karaf, to install feature "+featureName)
                    .limitIterationsTo(40)
                    .limitTimeTo(getConfig(JMX_TIMEOUT), TimeUnit.MILLISECONDS)
                    .every(500, TimeUnit.MILLISECONDS)
                    .until(new Callable<Boolean>() {
                        public Boolean call() {
                            // The features MBean name includes the configured Karaf instance name.
                            jmxHelper.operation(String.format("org.apache.karaf:type=features,name=%s", getConfig(KarafVenue.KARAF_NAME.getConfigKey())), "installFeature", featureName);
                            return true;
                        }})
            .rethrowException()
            .run();
        } catch (Exception e) {
            throw Exceptions.propagate(e);
        }
    }

    private void deployBundle(String bundle) throws URISyntaxException {
        // Delegates to the superclass bundle install. It is called once per bundle from
        // postDriverStart.
        super.installBundle(bundle);
    }

    
    @Override
    public void preStop() {
        // The network's shutdown transition runs first, while JMX is still connected. Then the
        // feed stops, then the superclass stop work runs, and the JMX connection is closed last.
        findMontereyNetwork().execVenueShutdownTransition(getVenueIdStronglyTyped());
        if (jmxFeed != null) jmxFeed.stop();
        super.preStop();
        
        if (jmxHelper != null) jmxHelper.disconnect();
    }
    
    private MontereyNetwork findMontereyNetwork() {
        // Finds the nearest ancestor of type MontereyNetwork. postStart, preStop and the
        // actor-metrics handler use it.
        return Entities2.findAncestor(this, MontereyNetwork.class);
    }
}
