/*
 * Sends messages to actors through a JmsAdmin with a null sender, so recipients have no address to
 * reply to. The name only shows in toString. close releases the admin this object holds.
 */
package monterey.brooklyn.util;

import brooklyn.util.exceptions.Exceptions;

import java.io.Serializable;

import javax.jms.JMSException;

import monterey.actor.ActorRef;
import monterey.venue.jms.spi.JmsAdmin;

/**
 * Sends plain messages to actors, with no sender address to answer to.
 */
public class NoApiActorProdder {

    private final JmsAdmin jmsAdmin;
    private final String name;

    public NoApiActorProdder(JmsAdmin jmsAdmin, String name) throws JMSException {
        this.jmsAdmin = jmsAdmin;
        this.name = name;
    }

    public void sendTo(ActorRef target, Object message) {
        try {
            // Non-Serializable messages fail with ClassCastException; a JMSException is rethrown
            // unchecked.
            jmsAdmin.send(target, (Serializable) message, null);
        } catch (JMSException e) {
            throw Exceptions.propagate(e);
        }
    }

    public void close() {
        jmsAdmin.close();
    }

    @Override public String toString() {
        return "NoApiActorProdder(" + name + ")";
    }
}
