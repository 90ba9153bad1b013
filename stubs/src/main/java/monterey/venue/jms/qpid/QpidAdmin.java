/* Stand-in for the outside actor runtime (no registry serves it): written from this project's callers. */
package monterey.venue.jms.qpid;

import java.util.Map;

import javax.jms.ConnectionFactory;

import monterey.venue.jms.spi.AbstractJmsAdmin;
import monterey.venue.management.BrokerId;

import org.apache.qpid.client.AMQConnectionFactory;
import org.apache.qpid.url.URLSyntaxException;

/**
 * JMS admin for Qpid brokers, through Qpid's AMQP 0-10 JMS client, which takes a broker url as Qpid publishes it.
 * An actor's queue is given in the client's address syntax, made by the first send or consumer, so messages wait in it.
 */
public class QpidAdmin extends AbstractJmsAdmin {
    public QpidAdmin(Map<String, String> properties) {
        super(properties);
    }

    @Override protected ConnectionFactory newConnectionFactory(BrokerId brokerId) {
        try {
            return new AMQConnectionFactory(brokerId.getUrl());
        } catch (URLSyntaxException e) {
            throw new IllegalArgumentException("Not a Qpid broker url: " + brokerId.getUrl(), e);
        }
    }

    @Override protected String queueName(String actorId) {
        return "ADDR:" + super.queueName(actorId) + "; {create: always}";
    }
}
