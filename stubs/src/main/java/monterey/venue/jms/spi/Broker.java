/* Stand-in for the outside actor runtime (no registry serves it): written from this project's callers. */
package monterey.venue.jms.spi;

import java.util.Map;

import javax.jms.JMSException;

import monterey.venue.management.BrokerId;

/** A message broker that actors' messages pass through. */
public interface Broker {
    BrokerId getId();

    String getUrl();

    void start() throws Exception;

    void shutdown() throws Exception;

    /** Makes brokers, and JMS admins connected to them; remembers each broker it made. */
    interface BrokerFactory {
        Broker newBroker();

        Map<BrokerId, Broker> getBrokers();

        JmsAdmin newJmsAdmin(BrokerId brokerId) throws JMSException;

        void shutdownAll() throws Exception;
    }
}
