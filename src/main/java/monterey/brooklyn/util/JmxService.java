/*
 * Starts a JMX connector server for a given MBean server, listening on the loopback address only.
 * The constructor picks a free port and creates an RMI registry there with loopback-only server
 * sockets. It then builds a service URL whose JNDI entry lives in that registry and starts the
 * connector with the same socket factory. getJmxServiceUrl hands clients the address; shutdown
 * stops the connector and unexports the registry.
 */
package monterey.brooklyn.util;

import brooklyn.util.exceptions.Exceptions;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

/**
 * A JMX connector server over RMI on a free loopback port, serving the platform MBean server.
 */
public class JmxService {

    private static final String LOOPBACK = "127.0.0.1";

    private final MBeanServer mbeanServer;
    private final Registry registry;
    private final JMXConnectorServer connectorServer;
    private final String jmxServiceUrl;

    public static JmxService newPlatformInstance() {
        try {
            return new JmxService(ManagementFactory.getPlatformMBeanServer());
        } catch (IOException e) {
            throw Exceptions.propagate(e);
        }
    }

    private JmxService(MBeanServer mbeanServer) throws IOException {
        // RMI stubs name this host; keep them on loopback
        if (System.getProperty("java.rmi.server.hostname") == null) System.setProperty("java.rmi.server.hostname", LOOPBACK);
        RMIServerSocketFactory loopbackSockets = new RMIServerSocketFactory() {
            @Override public ServerSocket createServerSocket(int port) throws IOException {
                return new ServerSocket(port, 50, InetAddress.getByName(LOOPBACK));
            }
            // Equality by class makes every instance of this factory equal, so RMI can treat the
            // registry's and the connector's exports as one endpoint on one port.
            @Override public boolean equals(Object o) {
                return o != null && o.getClass() == getClass();
            }
            @Override public int hashCode() {
                return getClass().hashCode();
            }
        };
        int port;
        // Port 0 asks the OS for a free port; the probe socket is closed so the registry can bind
        // the same number.
        try (ServerSocket s = loopbackSockets.createServerSocket(0)) {
            port = s.getLocalPort();
        }
        this.mbeanServer = mbeanServer;
        this.registry = LocateRegistry.createRegistry(port, null, loopbackSockets);
        this.jmxServiceUrl = String.format("service:jmx:rmi://%s:%d/jndi/rmi://%s:%d/jmxrmi", LOOPBACK, port, LOOPBACK, port);
        Map<String, Object> env = new HashMap<String, Object>();
        env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopbackSockets);
        this.connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(jmxServiceUrl), env, mbeanServer);
        connectorServer.start();
    }

    public String getJmxServiceUrl() {
        return jmxServiceUrl;
    }

    public MBeanServer getMBeanServer() {
        return mbeanServer;
    }

    public void shutdown() {
        try {
            connectorServer.stop();
            // Forced unexport releases the registry's port even if calls are still in progress.
            UnicastRemoteObject.unexportObject(registry, true);
        } catch (IOException e) {
            throw Exceptions.propagate(e);
        }
    }
}
