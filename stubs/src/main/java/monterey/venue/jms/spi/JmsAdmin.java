/* Stand-in for the outside actor runtime (no registry serves it): written from this project's callers. */
package monterey.venue.jms.spi;

import java.io.Closeable;
import java.io.Serializable;

import javax.jms.JMSException;

import monterey.actor.ActorRef;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

/**
 * JMS connections of one venue (or prodder) to the brokers of the network. Each actor has a queue,
 * consumed on every broker, so its messages wait in the brokers while nobody consumes them.
 */
public interface JmsAdmin {
    /** Connects to the broker (at once when started, else on start). The first broker is primary until another is set. */
    void addBroker(BrokerId brokerId) throws JMSException;

    void setPrimaryBroker(BrokerId brokerId);

    void start(VenueId venueId) throws JMSException;

    /** Sends through the primary broker; sender may be null (no address to answer). */
    void send(ActorRef target, Serializable message, ActorRef sender) throws JMSException;

    /** Delivers the target's messages from every broker, added ones included, until closed. */
    Closeable subscribe(ActorRef target, Receiver receiver) throws JMSException;

    void close();

    interface Receiver {
        void onMessage(Object message, ActorRef sender);
    }
}
