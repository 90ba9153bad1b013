/* Stand-in for the outside actor runtime (no registry serves it): written from this project's callers. */
package monterey.venue.jms.spi;

import java.io.Closeable;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import monterey.actor.ActorRef;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

/**
 * The JMS logic of an admin: one connection per broker, an actor's queue "monterey.actor.ID", sends
 * through the primary broker, consumers on every broker. Subclasses make the connection factory and may
 * give the queue's address in their client's form.
 */
public abstract class AbstractJmsAdmin implements JmsAdmin {
    public static final String QUEUE_PREFIX = "monterey.actor.";
    public static final String SENDER_PROPERTY = "monterey.sender";
    private static final Logger LOG = LoggerFactory.getLogger(AbstractJmsAdmin.class);

    protected final Map<String, String> properties;
    private final Map<BrokerId, Connection> connections = new LinkedHashMap<BrokerId, Connection>(); // null until connected
    private final List<Subscription> subscriptions = new ArrayList<Subscription>();
    private final Object sendLock = new Object();
    private BrokerId primary;
    private VenueId venueId;
    private boolean started, closed;
    private Connection sendConnection; // guarded by sendLock, with sendSession and producer
    private Session sendSession;
    private MessageProducer producer;

    protected AbstractJmsAdmin(Map<String, String> properties) {
        this.properties = properties;
    }

    protected abstract ConnectionFactory newConnectionFactory(BrokerId brokerId) throws JMSException;

    /** The name of the actor's queue, as given to Session.createQueue. */
    protected String queueName(String actorId) {
        return QUEUE_PREFIX + actorId;
    }

    @Override public synchronized void addBroker(BrokerId brokerId) throws JMSException {
        checkOpen();
        if (connections.containsKey(brokerId)) return;
        connections.put(brokerId, started ? connect(brokerId) : null);
        if (primary == null) primary = brokerId;
    }

    @Override public synchronized void setPrimaryBroker(BrokerId brokerId) {
        if (!connections.containsKey(brokerId)) throw new IllegalArgumentException("Broker " + brokerId + " not added to " + this);
        primary = brokerId;
    }

    @Override public synchronized void start(VenueId venueId) throws JMSException {
        checkOpen();
        if (started) throw new javax.jms.IllegalStateException(this + " already started");
        this.venueId = venueId;
        for (Map.Entry<BrokerId, Connection> e : connections.entrySet()) {
            if (e.getValue() == null) e.setValue(connect(e.getKey()));
        }
        started = true;
    }

    @Override public void send(ActorRef target, Serializable message, ActorRef sender) throws JMSException {
        synchronized (sendLock) {
            Connection connection;
            synchronized (this) {
                checkOpen();
                connection = primary == null ? null : connections.get(primary);
            }
            if (connection == null) throw new javax.jms.IllegalStateException(this + " has no connected primary broker");
            if (connection != sendConnection) {
                if (sendSession != null) closeQuietly(sendSession);
                sendSession = null;
                Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                producer = session.createProducer(null);
                sendSession = session;
                sendConnection = connection;
            }
            ObjectMessage jmsMessage = sendSession.createObjectMessage(message);
            if (sender != null) jmsMessage.setStringProperty(SENDER_PROPERTY, sender.getId());
            producer.send(sendSession.createQueue(queueName(target.getId())), jmsMessage);
        }
    }

    @Override public Closeable subscribe(ActorRef target, Receiver receiver) throws JMSException {
        Subscription subscription = new Subscription(target, receiver);
        JMSException failure = null;
        synchronized (this) {
            checkOpen();
            subscriptions.add(subscription);
            try {
                for (Connection connection : connections.values()) {
                    if (connection != null) subscription.consumeFrom(connection);
                }
            } catch (JMSException e) {
                failure = e;
            }
        }
        if (failure != null) {
            subscription.close();
            throw failure;
        }
        return subscription;
    }

    @Override public void close() {
        List<Connection> toClose = new ArrayList<Connection>();
        synchronized (this) {
            if (closed) return;
            closed = true;
            for (Connection connection : connections.values()) if (connection != null) toClose.add(connection);
            connections.clear();
            subscriptions.clear();
        }
        for (Connection connection : toClose) {
            try {
                connection.close();
            } catch (JMSException e) {
                LOG.warn("Error closing JMS connection of " + this, e);
            }
        }
    }

    @Override public String toString() {
        return getClass().getSimpleName() + "(" + venueId + ")";
    }

    /** Called holding this lock: connects and consumes for every open subscription. */
    private Connection connect(BrokerId brokerId) throws JMSException {
        Connection connection = newConnectionFactory(brokerId).createConnection();
        try {
            for (Subscription subscription : subscriptions) subscription.consumeFrom(connection);
            connection.start();
            return connection;
        } catch (JMSException e) {
            try { connection.close(); } catch (JMSException e2) { LOG.debug("Error closing failed connection", e2); }
            throw e;
        }
    }

    private void checkOpen() throws javax.jms.IllegalStateException {
        if (closed) throw new javax.jms.IllegalStateException(this + " is closed");
    }

    private static void closeQuietly(Session session) {
        try {
            session.close();
        } catch (JMSException e) {
            LOG.debug("Error closing JMS session", e);
        }
    }

    private final class Subscription implements Closeable, MessageListener {
        private final ActorRef target;
        private final Receiver receiver;
        private final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        private final List<Session> sessions = new ArrayList<Session>(); // guarded by the admin
        private boolean subscriptionClosed; // guarded by the admin

        Subscription(ActorRef target, Receiver receiver) {
            this.target = target;
            this.receiver = receiver;
        }

        /** Called holding the admin's lock. */
        void consumeFrom(Connection connection) throws JMSException {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            sessions.add(session);
            session.createConsumer(session.createQueue(queueName(target.getId()))).setMessageListener(this);
        }

        @Override public void onMessage(Message message) {
            Thread thread = Thread.currentThread();
            ClassLoader old = thread.getContextClassLoader();
            if (classLoader != null) thread.setContextClassLoader(classLoader);
            try {
                String senderId = message.getStringProperty(SENDER_PROPERTY);
                Object body = ((ObjectMessage) message).getObject();
                receiver.onMessage(body, senderId == null ? null : new BasicActorRef(senderId));
            } catch (JMSException e) {
                LOG.warn("Cannot read message for " + target.getId() + " in " + AbstractJmsAdmin.this, e);
            } finally {
                thread.setContextClassLoader(old);
            }
        }

        /** Closes the consumers, waiting for a delivery in progress; undelivered messages stay queued. */
        @Override public void close() {
            List<Session> toClose;
            synchronized (AbstractJmsAdmin.this) {
                if (subscriptionClosed) return;
                subscriptionClosed = true;
                subscriptions.remove(this);
                toClose = new ArrayList<Session>(sessions);
                sessions.clear();
            }
            for (Session session : toClose) closeQuietly(session);
        }
    }
}
