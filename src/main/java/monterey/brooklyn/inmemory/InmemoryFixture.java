/*
 * Builds a Monterey test environment inside one process. setup creates a management context, two
 * localhost locations, an application, a JMX service and an ActiveMQ broker factory. It also
 * creates entity factories that make in-memory venues and brokers, and these share that JMX
 * service and broker factory. createMonterey adds a network under the application using those
 * factories, and startMonterey also starts management and runs the application in the first
 * location. getAnyBrokerUrl and the prodder methods then reach the running brokers, and shutdown
 * tears everything down; setup must run before any of them.
 */
package monterey.brooklyn.inmemory;

import brooklyn.entity.Entity;
import brooklyn.entity.basic.AbstractConfigurableEntityFactory;
import brooklyn.entity.basic.ApplicationBuilder;
import brooklyn.entity.basic.BasicApplication;
import brooklyn.entity.basic.Entities;
import brooklyn.entity.basic.EntityFactory;
import brooklyn.entity.messaging.MessageBroker;
import brooklyn.entity.proxying.EntitySpecs;
import brooklyn.location.basic.LocalhostMachineProvisioningLocation;
import brooklyn.management.EntityManager;
import brooklyn.management.internal.LocalManagementContext;
import brooklyn.util.MutableMap;
import brooklyn.util.text.Identifiers;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import groovy.lang.Closure;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import monterey.brooklyn.MontereyConfig;
import monterey.brooklyn.MontereyNetwork;
import monterey.brooklyn.Venue;
import monterey.brooklyn.util.ActorProdder;
import monterey.brooklyn.util.JmxService;
import monterey.brooklyn.util.NoApiActorProdder;
import monterey.venue.jms.activemq.ActiveMqBroker;
import monterey.venue.jms.spi.Broker;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.VenueId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Beta
public class InmemoryFixture {

    public static final Logger log = LoggerFactory.getLogger(InmemoryFixture.class);

    /**
     * 10*1000 gives 10000 ms, ten seconds.
     */
    public static final int TIMEOUT_MS = 10*1000;
    /**
     * Holds the same 10000 ms as TIMEOUT_MS.
     */
    @Deprecated
    public static final int TIMEOUT = TIMEOUT_MS;

    /** keeps track of networks created for testing, to find old ones we should clean up.
     * but if the test cleans itself up, please call {@code networks.remove(montereyNetwork)} 
     */
    public static Set networks = Sets.newLinkedHashSet();

    // fixture...

    protected LocalManagementContext managementContext;
    /**
     * startMonterey starts the application only in loc. setup builds loc2, but nothing else in
     * this class uses it.
     */
    public LocalhostMachineProvisioningLocation loc;
    public LocalhostMachineProvisioningLocation loc2;
    public BasicApplication app;
    public JmxService jmxService;
    public MontereyNetwork montereyNetwork;
    /**
     * setup fills these fields. shutdown clears the JMX service, broker factory, network and app,
     * but leaves the entity factories and locations in place.
     */
    public Broker.BrokerFactory embeddedBrokerFactory;
    public EntityFactory<? extends Venue> venueFactory;
    public EntityFactory<? extends MessageBroker> brokerFactory;

    public void setup() {
        if (log.isDebugEnabled()) log.debug("Starting setup for "+this);
        managementContext = newManagementContext();
        loc = new LocalhostMachineProvisioningLocation(MutableMap.of("name","london","address","localhost"));
        loc2 = new LocalhostMachineProvisioningLocation(MutableMap.of("name","tokyo","address","localhost"));

        // Runs only when assertions are enabled. shutdown nulls all three fields, so setup can run
        // again after shutdown but not twice in a row.
        assert app == null && jmxService == null && embeddedBrokerFactory == null : 
            "already started: app="+app+"; jmxService="+jmxService+"; embeddedBrokerFactory="+embeddedBrokerFactory;

        // then per-test settings
        app = ApplicationBuilder.newManagedApp(BasicApplication.class, managementContext);
        jmxService = JmxService.newPlatformInstance();
        embeddedBrokerFactory = new ActiveMqBroker.ActiveMqBrokerFactory();

        venueFactory = new AbstractConfigurableEntityFactory<Venue>() {
            @Override
            public Venue newEntity2(@SuppressWarnings("rawtypes") final Map flags, final Entity parent) {
                // Each venue gets a fresh 8-character id. Caller flags are put in last, so a
                // "venueId" flag replaces it; for example, flags {venueId: "v1"} give a venue with
                // id v1.
                final String venueId = Identifiers.makeRandomId(8);
                final Map venueFlags = MutableMap.builder()
                        .put("venueId", venueId)
                        .put("jmxServiceUrl", jmxService.getJmxServiceUrl())
                        .put("mbeanServer", jmxService.getMBeanServer())
                        .put("brokerFactory", embeddedBrokerFactory)
                        .putAll(flags)
                        .build();
                // Venues and brokers are both given the same embeddedBrokerFactory, so shutdown's
                // shutdownAll and the prodders' getBrokers lookup go through the factory those
                // entities used.
                return managementContext.getEntityManager().createEntity(EntitySpecs.spec(InmemoryVenue.class).parent(parent).configure(venueFlags));
            }
        };
        
        brokerFactory = new AbstractConfigurableEntityFactory<MessageBroker>() {
            @Override
            public MessageBroker newEntity2(@SuppressWarnings("rawtypes") final Map flags, final Entity parent) {
                // As with venues, caller flags go in last, so they can replace the default broker
                // factory.
                final Map brokerFlags = MutableMap.builder()
                        .put("brokerFactory", embeddedBrokerFactory)
                        .putAll(flags)
                        .build();
                return managementContext.getEntityManager().createEntity(EntitySpecs.spec(InmemoryBroker.class).parent(parent).configure(brokerFlags));
            }
        };
    }

    public void shutdown() throws Exception {
        // The application is destroyed and removed from the shared networks set only when a
        // network was created; otherwise app is simply dropped at the end.
        if (montereyNetwork != null) {
            if (networks != null) networks.remove(montereyNetwork);
            if (app != null) Entities.destroyAll(app);
        }
        // Stops the brokers through the factory only after the entity tree has been destroyed.
        if (embeddedBrokerFactory != null) embeddedBrokerFactory.shutdownAll();
        if (jmxService != null) jmxService.shutdown();

        montereyNetwork = null;
        embeddedBrokerFactory = null;
        jmxService = null;

        // this may take time...
        Thread.sleep(1000);
        app = null;

        if (log.isDebugEnabled()) log.debug("Fnished shutdown for "+this);
    }

    protected LocalManagementContext newManagementContext() {
        return new LocalManagementContext();
    }

    protected EntityManager getEntityManager() {
        return managementContext.getEntityManager();
    }
    /**
     * @param descriptor a descriptor compatible with {@link MontereyConfig#createNetwork}
     */
    public void createMonterey(final Closure descriptor) {
        // Delegates with an empty map, so the network receives only the two factories as
        // arguments.
        createMonterey(Maps.newLinkedHashMap(), descriptor);
    }

    /**
     * @param networkArgs arguments to apply to {@link monterey.brooklyn.MontereyNetwork}
     * @param descriptor a descriptor compatible with {@link MontereyConfig#createNetwork}
     */
    public void createMonterey(@SuppressWarnings("rawtypes") final Map networkArgs, final Closure descriptor) {
        // Allows one network per fixture, checked only when assertions are on. In the merge below,
        // caller arguments go in last, so a "venueFactory" or "brokerFactory" entry in networkArgs
        // replaces the fixture's own.
        assert montereyNetwork == null : "already started";
        //(venueFactory, brokerFactory) are not currently set as config props on monterey node, so copy them manually
        final Map allNetworkArgs = MutableMap.builder()
                .put("venueFactory", venueFactory)
                .put("brokerFactory", brokerFactory)
                .putAll(networkArgs)
                .build();

        montereyNetwork = MontereyConfig.createNetwork(allNetworkArgs, app, descriptor);
        // shutdown removes the network from the shared set again; a fixture that never calls
        // shutdown leaves it there.
        if (networks != null) networks.add(montereyNetwork);
    }

    /**
     * @param allargs argument to apply to {@link monterey.brooklyn.MontereyNetwork}
     */
    @SuppressWarnings("unchecked")
    public void createMonterey(@SuppressWarnings("rawtypes") final Map allargs) {
        assert montereyNetwork == null : "already started";
        // Unlike the closure variant, this builds the network from an entity spec. The two
        // factories are configured first and allargs after them, and the result is then passed to
        // Entities.manage explicitly.
        montereyNetwork = getEntityManager().createEntity(
                EntitySpecs.spec(MontereyNetwork.class).parent(app)
                .configure("venueFactory", venueFactory)
                .configure("brokerFactory", brokerFactory)
                .configure(allargs));

        Entities.manage(montereyNetwork);
        if (networks != null) networks.add(montereyNetwork);
    }

    /**
     * @param descriptor a descriptor compatible with {@link MontereyConfig#createNetwork}
     */
    public void startMonterey(final Closure descriptor) {
        startMonterey(Maps.newLinkedHashMap(), descriptor);
    }

    /**
     * @param networkArgs arguments to apply to {@link monterey.brooklyn.MontereyNetwork}
     * @param descriptor a descriptor compatible with {@link MontereyConfig#createNetwork}
     */
    public void startMonterey(@SuppressWarnings("rawtypes") final Map networkArgs, final Closure descriptor) {
        createMonterey(networkArgs, descriptor);
        // Starts management of app only when it is not yet managed, then starts app in loc alone.
        if ( ! Entities.isManaged(app)) {
            Entities.startManagement(app, managementContext);
        }
        app.start(ImmutableList.of(loc));
    }

    /**
     * @param allargs argument to apply to {@link monterey.brooklyn.MontereyNetwork}
     */
    public void startMonterey(@SuppressWarnings("rawtypes") final Map allargs) {
        this.createMonterey(allargs);
        if ( ! Entities.isManaged(this.app)) {
            Entities.startManagement(this.app, managementContext);
        }
        this.app.start(ImmutableList.of(loc));
    }

    /** returns a (new) list of entities found in checklist but not in refset; useful for detecting how things have changed **/
    protected static List<Entity> findExtras(final Collection<? extends Entity> checklist, final Collection<? extends Entity> refset) {
        // Works on a copy, so checklist is left untouched, and every entry equal to one in refset
        // is dropped. For example, checklist [a, b, c, b] with refset [b] gives [a, c].
        final List<Entity> result = Lists.newArrayList(checklist);
        result.removeAll(refset);
        return result;
    }

    /**
     * @return url of any broker of the network
     */
    public String getAnyBrokerUrl() {
        // Takes the network's first broker; with no brokers, Iterables.get throws
        // IndexOutOfBoundsException. For an InmemoryBroker the URL is null before start and after
        // stop.
        return Iterables.get(this.montereyNetwork.getBrokers(), 0).getAttribute(MessageBroker.BROKER_URL);
    }

    public ActorProdder newProdder() throws Exception {
        // Uses the first broker the embedded factory reports, so setup must have run and at least
        // one broker must exist, or Iterables.get throws. Which broker comes first follows the
        // order of the factory's map.
        final Collection<Broker> brokers = embeddedBrokerFactory.getBrokers().values();
        final JmsAdmin jmsAdmin = embeddedBrokerFactory.newJmsAdmin( Iterables.get(brokers, 0).getId() );
        // The JMS admin starts under a made-up venue id, "pseudoVenueId-" plus four random
        // characters, so each call uses a new id; the prodder name gets its own random suffix the
        // same way.
        jmsAdmin.start(new VenueId("pseudoVenueId-"+Identifiers.makeRandomId(4)));
        return new ActorProdder(jmsAdmin,"prodder-"+Identifiers.makeRandomId(4));
    }

    protected NoApiActorProdder newNoapiProdder() throws Exception {
        // Same steps as newProdder; the only difference is that the admin is wrapped in a
        // NoApiActorProdder.
        final Collection<Broker> brokers = embeddedBrokerFactory.getBrokers().values();
        final JmsAdmin jmsAdmin = embeddedBrokerFactory.newJmsAdmin( Iterables.get(brokers, 0).getId() );
        jmsAdmin.start(new VenueId("pseudoVenueId-"+Identifiers.makeRandomId(4)));
        return new NoApiActorProdder(jmsAdmin,"prodder-"+Identifiers.makeRandomId(4));
    }
}
