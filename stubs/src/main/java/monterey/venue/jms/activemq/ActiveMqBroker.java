/* Stand-in for the outside actor runtime (no registry serves it): written from this project's callers. */
package monterey.venue.jms.activemq;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.activemq.broker.BrokerService;

import com.google.common.collect.ImmutableMap;

import monterey.util.IdGenerator;
import monterey.venue.jms.spi.Broker;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.BrokerId;

/** An embedded, non-persistent ActiveMQ broker on a free loopback TCP port chosen when it is made. */
public class ActiveMqBroker implements Broker {
    private final BrokerService service = new BrokerService();
    private final String url;
    private final BrokerId id;

    public ActiveMqBroker() {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            url = "tcp://127.0.0.1:" + socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException("No free loopback port for a broker", e);
        }
        id = new BrokerId(url);
        service.setBrokerName("monterey-broker-" + IdGenerator.makeRandomId(8));
        service.setPersistent(false);
        service.setUseJmx(false);
        service.setUseShutdownHook(false);
        try {
            service.addConnector(url);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot add connector " + url, e);
        }
    }

    @Override public BrokerId getId() { return id; }

    @Override public String getUrl() { return url; }

    @Override public void start() throws Exception {
        service.start();
        service.waitUntilStarted();
    }

    @Override public void shutdown() throws Exception {
        service.stop();
        service.waitUntilStopped();
    }

    @Override public String toString() {
        return "ActiveMqBroker(" + url + ")";
    }

    public static class ActiveMqBrokerFactory implements Broker.BrokerFactory {
        private final Map<BrokerId, Broker> brokers = new LinkedHashMap<BrokerId, Broker>(); // guarded by itself

        public ActiveMqBrokerFactory() {
        }

        @Override public Broker newBroker() {
            ActiveMqBroker broker = new ActiveMqBroker();
            synchronized (brokers) {
                brokers.put(broker.getId(), broker);
            }
            return broker;
        }

        /** A snapshot of the brokers made and not yet shut down by shutdownAll, in the order made. */
        @Override public Map<BrokerId, Broker> getBrokers() {
            synchronized (brokers) {
                return ImmutableMap.copyOf(brokers);
            }
        }

        @Override public JmsAdmin newJmsAdmin(BrokerId brokerId) throws javax.jms.JMSException {
            ActiveMqAdmin admin = new ActiveMqAdmin(new HashMap<String, String>());
            admin.addBroker(brokerId);
            return admin;
        }

        @Override public void shutdownAll() throws Exception {
            Map<BrokerId, Broker> all;
            synchronized (brokers) {
                all = ImmutableMap.copyOf(brokers);
                brokers.clear();
            }
            Exception failure = null;
            for (Broker broker : all.values()) {
                try {
                    broker.shutdown();
                } catch (Exception e) {
                    if (failure == null) failure = e;
                }
            }
            if (failure != null) throw failure;
        }
    }
}
