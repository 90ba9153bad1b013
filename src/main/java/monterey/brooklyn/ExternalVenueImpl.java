/*
 * Joins a venue that runs in another process to the network over JMX and mirrors it as an entity.
 * connect creates a DynamicGroup of the actors whose VENUE_ID names this venue and opens the JMX
 * connection. connectSensors then wires notifications, enrichers and a polling feed, and only
 * after that is the ancestor MontereyNetwork asked to add the venue. The transient
 * venueLockManager, created in connectSensors, carries the control-plane state: the feed's error
 * handler marks it failed, and stop consults it before running the shutdown transition. Methods
 * that use jmxHelper or venueObjectName need connect to have run first.
 */
package monterey.brooklyn;

import brooklyn.enricher.RollingTimeWindowMeanEnricher;
import brooklyn.enricher.TimeWeightedDeltaEnricher;
import brooklyn.entity.Entity;
import brooklyn.entity.basic.AbstractEntity;
import brooklyn.entity.basic.DynamicGroup;
import brooklyn.entity.basic.Entities;
import brooklyn.entity.basic.Lifecycle;
import brooklyn.entity.proxying.EntitySpecs;
import brooklyn.event.SensorEvent;
import brooklyn.event.SensorEventListener;
import brooklyn.event.adapter.JmxHelper;
import brooklyn.event.adapter.JmxPostProcessors;
import brooklyn.event.feed.jmx.JmxAttributePollConfig;
import brooklyn.event.feed.jmx.JmxFeed;
import brooklyn.location.Location;
import brooklyn.policy.loadbalancing.BalanceableContainer;
import brooklyn.util.JavaGroovyEquivalents;
import brooklyn.util.exceptions.Exceptions;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.TabularData;

import monterey.actor.ActorSpec;
import monterey.control.VenueManager;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.VenueId;
import monterey.venue.management.jmx.VenueControllerMBean;
import monterey.venue.management.jmx.VenueInboundControlToJmx;
import monterey.venue.management.jmx.VenueNotificationListenerToVenueOutboundListener;
import monterey.venue.management.metrics.VenueMetrics;

/**
 * A venue that runs elsewhere, joined to the network over JMX by its JMX URL.
 */
public class ExternalVenueImpl extends AbstractEntity implements ExternalVenue {

    /**
     * Bounds both the JMX connect and the wait for the venue's MBean. At 30 * 1000 = 30000 ms
     * each, connect can block for about a minute before sensors are wired.
     */
    private static final long JMX_TIMEOUT_MS = 30 * 1000;

    /**
     * These four are set during connect and connectSensors and are null before then. Being
     * transient, they are not serialized with the entity.
     */
    private transient ObjectName venueObjectName;
    private transient JmxHelper jmxHelper;
    private transient JmxFeed jmxFeed;
    private transient VenueManager venueLockManager;

    public ExternalVenueImpl() {
    }

    public ExternalVenueImpl(Map properties, Entity parent) {
        super(properties, parent);
    }

    @Override
    public String getVenueId() {
        return getConfig(VENUE_ID);
    }

    @Override
    public VenueId getVenueIdStronglyTyped() {
        return new VenueId(getVenueId());
    }

    @Override
    public VenueManager getVenueLockManager() {
        // Null until connectSensors has run.
        return venueLockManager;
    }

    @Override
    public DynamicGroup getActorsGroup() {
        // The same sensor key as KarafVenue's, so code reading ACTORS_GROUP works for both venue
        // kinds. It is null before connect, and getBalanceableItems then throws
        // NullPointerException.
        return getAttribute(KarafVenue.ACTORS_GROUP);
    }

    @Override
    public Set<Actor> getBalanceableItems() {
        Set<Actor> result = Sets.newLinkedHashSet();
        // Each member is cast to Actor, so a non-actor member fails with ClassCastException.
        for (Entity e : getActorsGroup().getMembers()) {
            result.add((Actor) e);
        }
        return result;
    }

    @Override
    public void setLocation(Location location) {
        // Adds to the existing locations rather than replacing them.
        addLocations(ImmutableList.of(location));
    }

    @Override
    public void setMetricsNotificationPeriod(int periodMillis) {
        // The MBean attribute is written first; the sensor changes only if the JMX write returns
        // normally.
        jmxHelper.setAttribute(venueObjectName, "MetricsNotificationPeriod", periodMillis);
        setAttribute(METRICS_NOTIFICATION_PERIOD, periodMillis);
    }

    @Override
    public void setActorMetricsMessageSourceCountingEnablement(boolean enabled) {
        jmxHelper.setAttribute(venueObjectName, "ActorMetricsMessageSourceCountingEnablement", enabled);
        setAttribute(ACTOR_METRICS_MESSAGE_SOURCE_COUNTING_ENABLEMENT, enabled);
    }

    @Override
    public void start(Collection<? extends Location> locations) {
        // Locations are recorded before connecting, so they remain even if connect throws.
        addLocations(locations);
        connect();
    }

    /**
     * Connects to the venue over JMX, wires its sensors and notifications, then adds it to the
     * network.
     */
    @Override
    public void connect() {
        // The state reaches RUNNING only at the end, so an exception part-way leaves SERVICE_STATE
        // at STARTING and SERVICE_UP unset.
        setAttribute(SERVICE_STATE, Lifecycle.STARTING);
        if (getConfig(LOCATION) != null) setLocation(getConfig(LOCATION));
        setAttribute(VENUE_ID, getVenueId());
        setAttribute(JMX_SERVICE_URL, getConfig(JMX_SERVICE_URL));
        setAttribute(PLANNED_TERMINATING, false);
        setAttribute(TERMINATED, false);

        // The group's filter selects actors by this venue's id. It is a child of the venue, and
        // its display name includes the id.
        DynamicGroup actors = getEntityManager().createEntity(EntitySpecs.spec(DynamicGroup.class)
                .displayName("Actors at "+getVenueId())
                .configure(DynamicGroup.ENTITY_FILTER, EntityPredicates.actorInVenue(getVenueId()))
                .parent(this));
        setAttribute(KarafVenue.ACTORS_GROUP, actors);
        // Managed at once so that it tracks entities before the venue joins the network.
        Entities.manage(actors);

        // Must match the name the venue registered under. Venues quotes the id with
        // ObjectName.quote, so an id containing commas, colons or quotes still forms a valid name.
        venueObjectName = Venues.getVenueMBeanName(getVenueId());
        jmxHelper = new JmxHelper(getConfig(JMX_SERVICE_URL));
        jmxHelper.connect(JMX_TIMEOUT_MS);
        // Waits for the MBean as well as for the connection, because the server can answer before
        // the venue has registered.
        jmxHelper.assertMBeanExistsEventually(venueObjectName, JMX_TIMEOUT_MS);
        connectSensors();

        // Comes after connectSensors, so venueLockManager and both notification listeners already
        // exist when the network receives this venue.
        findMontereyNetwork().execVenueAdditionTransition(getVenueIdStronglyTyped(), (Venue) getProxyIfAvailable());
        // Pushes the configured values to the venue only after it has joined; each setter also
        // updates its own sensor.
        setMetricsNotificationPeriod(getConfig(METRICS_NOTIFICATION_PERIOD));
        setActorMetricsMessageSourceCountingEnablement(getConfig(ACTOR_METRICS_MESSAGE_SOURCE_COUNTING_ENABLEMENT));
        setAttribute(SERVICE_UP, true);
        setAttribute(SERVICE_STATE, Lifecycle.RUNNING);
    }

    private void connectSensors() {
        VenueControllerMBean venueControllerMBean = jmxHelper.getProxyObject(venueObjectName, VenueControllerMBean.class);
        VenueInboundControlToJmx venueInboundControl = new VenueInboundControlToJmx(getVenueIdStronglyTyped(), venueControllerMBean);
        // A new manager is built on each connect, so its lock and its running, terminated and
        // failed flags start fresh.
        venueLockManager = new VenueLockManagerImpl(this, getVenueIdStronglyTyped(), venueInboundControl);

        // Subscribes the group to VENUE_ID from any entity, so membership is checked again
        // whenever an actor's venue changes.
        getActorsGroup().addSubscription(null, Actor.VENUE_ID);
        // Group changes are re-emitted as the balanceable container's ITEM_ADDED and ITEM_REMOVED
        // events, so listeners on those events see actors arrive at and leave this venue.
        subscribe(getActorsGroup(), DynamicGroup.MEMBER_ADDED, new SensorEventListener<Entity>() {
            @Override public void onEvent(SensorEvent<Entity> event) {
                emit(BalanceableContainer.ITEM_ADDED, event.getValue());
            }});
        subscribe(getActorsGroup(), DynamicGroup.MEMBER_REMOVED, new SensorEventListener<Entity>() {
            @Override public void onEvent(SensorEvent<Entity> event) {
                emit(BalanceableContainer.ITEM_REMOVED, event.getValue());
            }});

        // Rates are derived from the cumulative totals set in onVenueMetrics. For example, totals
        // of 1000 and then 1500 half a second apart give (1500 − 1000) / 0.5 = 1000 messages per
        // second.
        addEnricher(TimeWeightedDeltaEnricher.getPerSecondDeltaEnricher(this, TOTAL_MESSAGES_RECEIVED, MESSAGES_RECEIVED_PER_SECOND));
        addEnricher(TimeWeightedDeltaEnricher.getPerSecondDeltaEnricher(this, TOTAL_MESSAGES_SENT, MESSAGES_SENT_PER_SECOND));
        // Each rate is then averaged over a rolling window of MESSAGING_PER_SECOND_PERIOD to give
        // the AVG sensors.
        addEnricher(new RollingTimeWindowMeanEnricher<Double>(this, MESSAGES_RECEIVED_PER_SECOND, AVG_MESSAGES_RECEIVED_PER_SECOND,
                MESSAGING_PER_SECOND_PERIOD.intValue()));
        addEnricher(new RollingTimeWindowMeanEnricher<Double>(this, MESSAGES_SENT_PER_SECOND, AVG_MESSAGES_SENT_PER_SECOND,
                MESSAGING_PER_SECOND_PERIOD.intValue()));

        jmxHelper.addNotificationListener(venueObjectName, new NotificationListener() {
            public void handleNotification(Notification notif, Object callback) {
                // Dispatches on notification type; types not matched here fall through without
                // effect in this listener.
                if (notif.getType().equals(VenueControllerMBean.REQUEST_NEW_ACTOR)) {
                    // The venue's request for a new actor is relayed as REQUEST_ACTOR with the
                    // spec; creating the actor is left to subscribers.
                    emit(REQUEST_ACTOR, (ActorSpec) notif.getUserData());
                } else if (notif.getType().equals(VenueControllerMBean.METRICS_VENUE)) {
                    onVenueMetrics((CompositeData) notif.getUserData());
                } else if (notif.getType().equals(VenueControllerMBean.METRICS_ACTORS)) {
                    onActorMetrics((TabularData) notif.getUserData());
                }
            }});
        // A second listener on the same MBean forwards the venue's outbound events to the manager,
        // whose listener sets it terminated.
        jmxHelper.addNotificationListener(venueObjectName, new VenueNotificationListenerToVenueOutboundListener(venueLockManager.getVenueOutboundListener()));
        // Polling starts last, after the manager it reports failures to exists.
        connectFeed();
    }

    private void connectFeed() {
        // Polls every 500 ms. Any successful read of VenueId means SERVICE_UP true, whatever the
        // value read; the broker URLs are copied as they are read.
        jmxFeed = JmxFeed.builder()
                .entity(this)
                .period(500, TimeUnit.MILLISECONDS)
                .pollAttribute(new JmxAttributePollConfig<Boolean>(SERVICE_UP)
                        .objectName(venueObjectName)
                        .attributeName("VenueId")
                        .onSuccess(Functions.constant(true))
                        .onError(new Function<Exception, Boolean>() {
                            @Override public Boolean apply(@Nullable Exception exception) {
                                // The failure is recorded only once, and later failed polls just
                                // report down. setFailed itself does nothing if the venue has
                                // already terminated.
                                if (!venueLockManager.isFailed()) {
                                    venueLockManager.setFailed(new Exception("Cannot reach "+venueObjectName+" over JMX via "+jmxHelper.getUrl()));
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
                .build();
    }

    private void onVenueMetrics(CompositeData data) {
        VenueMetrics metrics;
        try {
            // Malformed data is rethrown unchecked out of the notification handler.
            metrics = VenueMetrics.fromJmxCompositeData(data);
        } catch (OpenDataException e) {
            throw Exceptions.propagate(e);
        }
        setAttribute(NUM_ACTORS, metrics.getNumActors());
        setAttribute(TOTAL_MESSAGES_RECEIVED, metrics.getTotalMessagesReceived());
        setAttribute(TOTAL_MESSAGES_SENT, metrics.getTotalMessagesSent());
        setAttribute(QUEUE_LENGTH, metrics.getQueueLength());
    }

    /** Hands each row, keyed by actor id, to that actor. */
    private void onActorMetrics(TabularData data) {
        // Rows are keyed by their index values, and the first index value is taken as the actor
        // id.
        Map<List<?>, Map<String,Object>> table = JmxPostProcessors.tabularDataToMapOfMaps(data);
        for (Map.Entry<List<?>, Map<String,Object>> entry : table.entrySet()) {
            Actor actor = findMontereyNetwork().getActor(new BasicActorRef(JavaGroovyEquivalents.asString(entry.getKey().get(0))));
            // Rows for actors the network cannot find are skipped.
            if (actor != null) {
                actor.onMetricsChanged(entry.getValue());
            }
        }
    }

    /**
     * Runs the venue-shutdown transition: its actors move to other venues and the venue ends. A
     * venue that has already ended or failed is only disconnected. A refused transition leaves the
     * venue connected and running, with its actors.
     */
    @Override
    public void stop() {
        setAttribute(SERVICE_STATE, Lifecycle.STOPPING);
        // The feed stops first, so its error handler cannot mark the venue failed while the
        // shutdown transition takes it down.
        stopFeed();
        try {
            // isRunning is false until setRunning has been called, so a venue never marked running
            // also skips the transition and is only disconnected.
            if (venueLockManager != null && venueLockManager.isRunning()) {
                findMontereyNetwork().execVenueShutdownTransition(getVenueIdStronglyTyped());
            }
        } catch (RuntimeException e) {
            // On refusal the feed is restarted and the state set back to RUNNING before
            // rethrowing, so the venue is polled again.
            connectFeed();
            setAttribute(SERVICE_STATE, Lifecycle.RUNNING);
            throw e;
        }
        // Calling stopFeed again inside disconnect has no effect, because jmxFeed is already null.
        disconnect();
        setAttribute(SERVICE_UP, false);
        setAttribute(SERVICE_STATE, Lifecycle.STOPPED);
    }

    private void stopFeed() {
        if (jmxFeed != null) jmxFeed.stop();
        jmxFeed = null;
    }

    private void disconnect() {
        stopFeed();
        if (jmxHelper != null) jmxHelper.disconnect();
    }

    @Override
    public void restart() {
        // Always throws; only stop and then connect or start bring the venue back.
        throw new UnsupportedOperationException();
    }

    /**
     * The nearest MontereyNetwork ancestor is searched for on each call.
     */
    protected MontereyNetwork findMontereyNetwork() {
        return Entities2.findAncestor(this, MontereyNetwork.class);
    }
}
