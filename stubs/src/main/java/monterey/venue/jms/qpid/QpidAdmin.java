/* Stand-in for the outside actor runtime (no registry serves it): written from this project's callers. */
package monterey.venue.jms.qpid;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jms.ConnectionFactory;

import monterey.venue.jms.spi.AbstractJmsAdmin;
import monterey.venue.management.BrokerId;

import org.apache.qpid.jms.JmsConnectionFactory;

/** JMS admin for Qpid brokers, through Qpid's JMS client; a broker url's "brokerlist='tcp://host:port'" gives the address. */
public class QpidAdmin extends AbstractJmsAdmin {
    private static final Pattern BROKER_LIST = Pattern.compile("brokerlist='tcp://([^';]+)");

    public QpidAdmin(Map<String, String> properties) {
        super(properties);
    }

    @Override protected ConnectionFactory newConnectionFactory(BrokerId brokerId) {
        Matcher matcher = BROKER_LIST.matcher(brokerId.getUrl());
        return new JmsConnectionFactory(matcher.find() ? "amqp://" + matcher.group(1) : brokerId.getUrl());
    }
}
