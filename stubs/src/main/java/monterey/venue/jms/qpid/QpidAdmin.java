/* Stand-in for the outside actor runtime (no registry serves it): written from this project's callers. */
package monterey.venue.jms.qpid;

import java.util.Map;

import javax.jms.ConnectionFactory;

import monterey.venue.jms.spi.AbstractJmsAdmin;
import monterey.venue.management.BrokerId;

/** JMS admin for Qpid (AMQP 0-x) brokers; no Qpid 0-x JMS client (org.apache.qpid:qpid-client) is served to this build. */
public class QpidAdmin extends AbstractJmsAdmin {
    public QpidAdmin(Map<String, String> properties) {
        super(properties);
    }

    @Override protected ConnectionFactory newConnectionFactory(BrokerId brokerId) {
        throw new UnsupportedOperationException("Cannot connect to Qpid broker " + brokerId.getUrl()
                + ": the Qpid AMQP 0-x JMS client (org.apache.qpid:qpid-client) is not available to this build");
    }
}
