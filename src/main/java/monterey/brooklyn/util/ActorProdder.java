/*
 * Gives tests a fixed actor address from which to message actors and collect their replies. The
 * constructor subscribes a receiver to that address. sendTo names the address as sender so that
 * answers route back to it. close ends the subscription and then closes the admin. The receiver
 * adds to a list that callers read from other threads.
 */
package monterey.brooklyn.util;

import brooklyn.util.exceptions.Exceptions;

import java.io.Closeable;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.JMSException;

import monterey.actor.ActorRef;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.BasicActorRef;

/**
 * Sends messages to actors from an address of its own (its name), so actors can answer it; keeps
 * the answers when asked to.
 */
public class ActorProdder {

    private final JmsAdmin jmsAdmin;
    private final ActorRef self;
    /**
     * Copy-on-write, so the JMS receiver thread can append while callers iterate the list without
     * locking.
     */
    private final List<Object> receivedMessages = new CopyOnWriteArrayList<Object>();
    private final Closeable subscription;

    public ActorProdder(JmsAdmin jmsAdmin, String name) throws JMSException {
        this(jmsAdmin, name, true);
    }

    public ActorProdder(JmsAdmin jmsAdmin, String name, final boolean preserveReceivedMessages) throws JMSException {
        this.jmsAdmin = jmsAdmin;
        this.self = new BasicActorRef(name);
        this.subscription = jmsAdmin.subscribe(self, new JmsAdmin.Receiver() {
            @Override public void onMessage(Object message, ActorRef sender) {
                // With preserveReceivedMessages false, the subscription still exists so replies
                // are accepted, but they are dropped.
                if (preserveReceivedMessages) receivedMessages.add(message);
            }
        });
    }

    public ActorRef getActorRef() {
        return self;
    }

    public void sendTo(ActorRef target, Object message) {
        try {
            // The message must be Serializable or the cast throws ClassCastException.
            jmsAdmin.send(target, (Serializable) message, self);
        } catch (JMSException e) {
            throw Exceptions.propagate(e);
        }
    }

    public List<Object> getReceivedMessages() {
        return receivedMessages;
    }

    public void close() {
        try {
            subscription.close();
        } catch (IOException e) {
            throw Exceptions.propagate(e);
        } finally {
            // Runs even when closing the subscription throws, so the admin is closed before the
            // IOException is rethrown unchecked.
            jmsAdmin.close();
        }
    }
}
