/* Stand-in for the outside actor runtime (no registry serves it): written from this project's callers. */
package monterey.venue.jms.activemq;

import java.util.Map;

import javax.jms.ConnectionFactory;

import org.apache.activemq.ActiveMQConnectionFactory;

import monterey.venue.jms.spi.AbstractJmsAdmin;
import monterey.venue.management.BrokerId;

/** JMS admin for ActiveMQ brokers. Trusts all packages in ObjectMessages: loopback brokers only. */
public class ActiveMqAdmin extends AbstractJmsAdmin {
    public ActiveMqAdmin(Map<String, String> properties) {
        super(properties);
    }

    @Override protected ConnectionFactory newConnectionFactory(BrokerId brokerId) {
        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(brokerId.getUrl());
        factory.setTrustAllPackages(true);
        return factory;
    }
}
