/* Stand-in for the outside actor runtime (no registry serves it): written from this project's callers. */
package monterey.venue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.JMSException;
import javax.management.JMException;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;
import javax.management.StandardEmitterMBean;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import monterey.actor.Actor;
import monterey.actor.ActorContext;
import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.util.IdGenerator;
import monterey.venue.jms.spi.Broker;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;
import monterey.venue.management.jmx.VenueControllerMBean;
import monterey.venue.management.metrics.VenueMetrics;

/** The actor host of this JVM: each actor's messages come from the brokers into its own one-thread mailbox. */
public class Venue extends NotificationBroadcasterSupport implements VenueControllerMBean {
    private static final Logger LOG = LoggerFactory.getLogger(Venue.class);
    private static final String[] SOURCE_ITEMS = {"source", "count"};
    private static final String[] ACTOR_ITEMS = {"actorId", "messagesReceived", "messagesSent", "messageSourceCounts"};
    private static final TabularType SOURCES_TYPE, ACTORS_TYPE;
    private static final CompositeType SOURCE_ROW, ACTOR_ROW;
    static {
        try {
            SOURCE_ROW = new CompositeType("MessageSourceCount", "Messages from one sender", SOURCE_ITEMS, SOURCE_ITEMS,
                    new OpenType<?>[] {SimpleType.STRING, SimpleType.LONG});
            SOURCES_TYPE = new TabularType("MessageSourceCounts", "Messages per sender", SOURCE_ROW, new String[] {"source"});
            ACTOR_ROW = new CompositeType("ActorMetrics", "Metrics of one actor", ACTOR_ITEMS, ACTOR_ITEMS,
                    new OpenType<?>[] {SimpleType.STRING, SimpleType.LONG, SimpleType.LONG, SOURCES_TYPE});
            ACTORS_TYPE = new TabularType("ActorsMetrics", "Metrics per actor", ACTOR_ROW, new String[] {"actorId"});
        } catch (OpenDataException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final VenueId venueId;
    private final Broker.BrokerFactory brokerFactory;
    private final Map<String, HostedActor> actors = new ConcurrentHashMap<String, HostedActor>();
    private final Set<String> brokerUrls = new LinkedHashSet<String>(); // guarded by this
    private String primaryBrokerUrl; // guarded by this
    private volatile JmsAdmin admin;
    private final AtomicLong totalReceived = new AtomicLong(), totalSent = new AtomicLong(), sequence = new AtomicLong();
    private volatile boolean sourceCounting;
    private final ScheduledExecutorService timer;
    private int metricsPeriod; // guarded by this, with metricsTask
    private ScheduledFuture<?> metricsTask;
    private volatile MBeanServer server;
    private volatile ObjectName name;

    public Venue(VenueId venueId, Broker.BrokerFactory brokerFactory) {
        super(new MBeanNotificationInfo(new String[] {METRICS_VENUE, METRICS_ACTORS, REQUEST_NEW_ACTOR, VENUE_TERMINATED},
                Notification.class.getName(), "Venue metrics, requests for new actors and termination"));
        this.venueId = venueId;
        this.brokerFactory = brokerFactory;
        this.timer = Executors.newSingleThreadScheduledExecutor(daemonThreads("venue-" + venueId.getId() + "-metrics"));
        setMetricsNotificationPeriod(500);
    }

    public void register(MBeanServer server, ObjectName name) {
        try {
            server.registerMBean(new StandardEmitterMBean(this, VenueControllerMBean.class, this), name);
        } catch (JMException e) {
            throw new RuntimeException("Cannot register venue " + venueId + " as " + name, e);
        }
        this.server = server;
        this.name = name;
    }

    /** Ends the venue abruptly: no notification, the actors' unhandled messages are lost. */
    public void kill() {
        unregister();
        timer.shutdownNow();
        JmsAdmin a = admin;
        if (a != null) a.close();
        for (HostedActor actor : actors.values()) actor.mailbox.shutdownNow();
        actors.clear();
    }

    @Override public String getVenueId() { return venueId.getId(); }

    @Override public synchronized Set<String> getBrokerUrls() { return new LinkedHashSet<String>(brokerUrls); }

    @Override public synchronized String getPrimaryBrokerUrl() { return primaryBrokerUrl; }

    @Override public synchronized int getMetricsNotificationPeriod() { return metricsPeriod; }

    @Override public synchronized void setMetricsNotificationPeriod(int periodMillis) {
        metricsPeriod = periodMillis;
        if (metricsTask != null) metricsTask.cancel(false);
        metricsTask = null;
        if (periodMillis > 0 && !timer.isShutdown()) {
            metricsTask = timer.scheduleAtFixedRate(this::sendMetrics, periodMillis, periodMillis, TimeUnit.MILLISECONDS);
        }
    }

    @Override public boolean isActorMetricsMessageSourceCountingEnablement() { return sourceCounting; }

    @Override public void setActorMetricsMessageSourceCountingEnablement(boolean enabled) { sourceCounting = enabled; }

    @Override public synchronized void addBroker(String brokerUrl) {
        if (brokerUrls.contains(brokerUrl)) return;
        BrokerId brokerId = new BrokerId(brokerUrl);
        try {
            if (admin == null) {
                JmsAdmin newAdmin = brokerFactory.newJmsAdmin(brokerId);
                newAdmin.start(venueId);
                admin = newAdmin;
                primaryBrokerUrl = brokerUrl;
            } else {
                admin.addBroker(brokerId);
            }
        } catch (JMSException e) {
            throw new RuntimeException("Venue " + venueId + " cannot add broker " + brokerUrl, e);
        }
        brokerUrls.add(brokerUrl);
    }

    @Override public synchronized void usePrimaryBroker(String brokerUrl) {
        admin().setPrimaryBroker(new BrokerId(brokerUrl));
        primaryBrokerUrl = brokerUrl;
    }

    @Override public void createActor(String strategy, ActorSpec spec) {
        if (!"pojo".equals(strategy)) throw new IllegalArgumentException("Unknown actor strategy " + strategy + " in venue " + venueId);
        if (spec == null || !spec.hasId()) throw new IllegalArgumentException("Actor spec without id: " + spec);
        Object instance;
        try {
            instance = loadClass(spec.getType(), true).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot make actor of type " + spec.getType() + " in venue " + venueId, e);
        }
        if (!(instance instanceof Actor)) throw new IllegalArgumentException(spec.getType() + " does not implement " + Actor.class.getName());
        host(new ActorState(spec, (Actor) instance, 0, 0, new HashMap<String, Long>()));
    }

    @Override public byte[] suspendActor(String actorId) {
        HostedActor actor = actors.get(actorId);
        if (actor == null) throw new IllegalArgumentException("No actor " + actorId + " in venue " + venueId);
        if (!(actor.actor instanceof Serializable)) throw new IllegalArgumentException("Actor " + actorId + " is not Serializable");
        if (!actors.remove(actorId, actor)) throw new IllegalArgumentException("Actor " + actorId + " left venue " + venueId);
        actor.unsubscribe();
        actor.mailbox.shutdown();
        try {
            while (!actor.mailbox.awaitTermination(60, TimeUnit.SECONDS)) {
                LOG.warn("Venue {} still waiting for actor {} to handle its messages", venueId, actorId);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted suspending actor " + actorId, e);
        }
        ActorState state = new ActorState(actor.spec, actor.actor, actor.received.get(), actor.sent.get(),
                new HashMap<String, Long>(actor.sources));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(state);
        } catch (IOException e) {
            host(state); // refused: the actor stays here
            throw new RuntimeException("Cannot serialize actor " + actorId, e);
        }
        return bytes.toByteArray();
    }

    @Override public void resumeActor(String actorId, byte[] state) {
        ActorState actorState;
        try (ObjectInputStream in = new ContextObjectInputStream(new ByteArrayInputStream(state))) {
            actorState = (ActorState) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("Cannot read state of actor " + actorId, e);
        }
        if (!actorId.equals(actorState.spec.getId())) throw new IllegalArgumentException("State of " + actorState.spec.getId() + " given for " + actorId);
        host(actorState);
    }

    @Override public void terminateActor(String actorId) {
        HostedActor actor = actors.remove(actorId);
        if (actor == null) throw new IllegalArgumentException("No actor " + actorId + " in venue " + venueId);
        actor.unsubscribe();
        actor.mailbox.shutdownNow();
    }

    @Override public void shutdown() {
        for (String actorId : actors.keySet()) {
            try {
                terminateActor(actorId);
            } catch (IllegalArgumentException e) {
                LOG.debug("Actor {} already gone from venue {}", actorId, venueId);
            }
        }
        timer.shutdownNow();
        JmsAdmin a = admin;
        if (a != null) a.close();
        emit(VENUE_TERMINATED, "Venue " + venueId + " terminated", venueId.getId());
        unregister();
    }

    @Override public String toString() {
        return "Venue(" + venueId + ")";
    }

    private void host(ActorState state) {
        HostedActor actor = new HostedActor(state);
        String actorId = state.spec.getId();
        JmsAdmin a = admin();
        if (actors.putIfAbsent(actorId, actor) != null) {
            actor.mailbox.shutdownNow();
            throw new IllegalArgumentException("Actor " + actorId + " already in venue " + venueId);
        }
        try {
            actor.actor.init(actor);
            actor.subscription = a.subscribe(actor.self, actor::deliver);
        } catch (JMSException | RuntimeException e) {
            actors.remove(actorId, actor);
            actor.mailbox.shutdownNow();
            throw new RuntimeException("Cannot start actor " + actorId + " in venue " + venueId, e);
        }
    }

    private JmsAdmin admin() {
        JmsAdmin a = admin;
        if (a == null) throw new IllegalStateException("Venue " + venueId + " has no broker yet");
        return a;
    }

    private void sendMetrics() {
        try {
            long queueLength = 0;
            int numActors = 0;
            TabularDataSupport table = new TabularDataSupport(ACTORS_TYPE);
            for (HostedActor actor : actors.values()) {
                numActors++;
                queueLength += actor.queued.get();
                TabularDataSupport sources = null;
                if (sourceCounting) {
                    sources = new TabularDataSupport(SOURCES_TYPE);
                    for (Map.Entry<String, Long> e : actor.sources.entrySet()) {
                        sources.put(new CompositeDataSupport(SOURCE_ROW, SOURCE_ITEMS, new Object[] {e.getKey(), e.getValue()}));
                    }
                }
                table.put(new CompositeDataSupport(ACTOR_ROW, ACTOR_ITEMS,
                        new Object[] {actor.spec.getId(), actor.received.get(), actor.sent.get(), sources}));
            }
            emit(METRICS_VENUE, "Venue metrics", new VenueMetrics(numActors, totalReceived.get(), totalSent.get(), queueLength).toJmxCompositeData());
            emit(METRICS_ACTORS, "Actor metrics", table);
        } catch (Exception e) {
            LOG.warn("Venue " + venueId + " cannot send metrics", e);
        }
    }

    private void emit(String type, String message, Object userData) {
        ObjectName source = name;
        Notification notification = new Notification(type, source != null ? source : this, sequence.incrementAndGet(), message);
        notification.setUserData(userData);
        sendNotification(notification);
    }

    private void unregister() {
        MBeanServer s = server;
        ObjectName n = name;
        server = null;
        if (s == null) return;
        try {
            if (s.isRegistered(n)) s.unregisterMBean(n);
        } catch (JMException e) {
            LOG.warn("Cannot unregister venue " + venueId + " as " + n, e);
        }
    }

    /** Loads with the thread's context class loader, falling back to the venue's own. */
    private static Class<?> loadClass(String className, boolean initialize) throws ClassNotFoundException {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        if (context != null) {
            try {
                return Class.forName(className, initialize, context);
            } catch (ClassNotFoundException e) {
                LOG.debug("Class {} not in the context class loader, trying the venue's", className);
            }
        }
        return Class.forName(className, initialize, Venue.class.getClassLoader());
    }

    private static ThreadFactory daemonThreads(String prefix) {
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, prefix + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    /** What moves with a suspended actor. */
    private static final class ActorState implements Serializable {
        private static final long serialVersionUID = 1L;
        final ActorSpec spec;
        final Actor actor;
        final long received, sent;
        final HashMap<String, Long> sources;

        ActorState(ActorSpec spec, Actor actor, long received, long sent, HashMap<String, Long> sources) {
            this.spec = spec;
            this.actor = actor;
            this.received = received;
            this.sent = sent;
            this.sources = sources;
        }
    }

    private static final class ContextObjectInputStream extends ObjectInputStream {
        ContextObjectInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            try {
                return loadClass(desc.getName(), false);
            } catch (ClassNotFoundException e) {
                return super.resolveClass(desc); // primitives and the platform's classes
            }
        }
    }

    /** One actor in this venue, and the context it is given. */
    private final class HostedActor implements ActorContext {
        final ActorSpec spec;
        final Actor actor;
        final BasicActorRef self;
        final AtomicLong received, sent, queued = new AtomicLong();
        final Map<String, Long> sources;
        final ExecutorService mailbox;
        volatile Closeable subscription;

        HostedActor(ActorState state) {
            spec = state.spec;
            actor = state.actor;
            self = new BasicActorRef(spec.getId());
            received = new AtomicLong(state.received);
            sent = new AtomicLong(state.sent);
            sources = new ConcurrentHashMap<String, Long>(state.sources);
            mailbox = Executors.newSingleThreadExecutor(daemonThreads("venue-" + venueId.getId() + "-actor-" + spec.getId()));
        }

        /** On a JMS thread: hands the message to the mailbox. */
        void deliver(Object message, ActorRef sender) {
            queued.incrementAndGet();
            mailbox.execute(() -> {
                try {
                    received.incrementAndGet();
                    totalReceived.incrementAndGet();
                    if (sourceCounting && sender != null) sources.merge(sender.getId(), 1L, Long::sum);
                    actor.onMessage(message, sender);
                } catch (RuntimeException | Error e) {
                    LOG.warn("Actor " + spec.getId() + " in venue " + venueId + " failed on message " + message, e);
                } finally {
                    queued.decrementAndGet();
                }
            });
        }

        void unsubscribe() {
            try {
                if (subscription != null) subscription.close();
            } catch (IOException e) {
                LOG.warn("Cannot unsubscribe actor " + spec.getId(), e);
            }
        }

        @Override public ActorRef getSelf() { return self; }

        @Override public void sendTo(ActorRef target, Object message) {
            if (message != null && !(message instanceof Serializable)) throw new IllegalArgumentException("Message not Serializable: " + message);
            try {
                admin().send(target, (Serializable) message, self);
            } catch (JMSException e) {
                throw new RuntimeException("Actor " + spec.getId() + " cannot send to " + target, e);
            }
            sent.incrementAndGet();
            totalSent.incrementAndGet();
        }

        @Override public ActorRef newActor(ActorSpec newSpec) {
            if (!newSpec.hasId()) newSpec.setId(IdGenerator.makeRandomId(8));
            emit(REQUEST_NEW_ACTOR, "Actor " + spec.getId() + " asks for actor " + newSpec.getId(), newSpec);
            return new BasicActorRef(newSpec.getId());
        }
    }
}
