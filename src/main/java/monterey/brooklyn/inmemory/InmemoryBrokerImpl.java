/*
 * Runs a broker made by the configured factory as an entity. start builds and starts the broker,
 * publishes its URL and marks the service up. stop shuts the broker down and clears both
 * attributes. The broker field is the only state shared between the two calls.
 */
package monterey.brooklyn.inmemory;

import brooklyn.entity.Entity;
import brooklyn.entity.basic.AbstractEntity;
import brooklyn.location.Location;
import brooklyn.util.MutableMap;
import brooklyn.util.exceptions.Exceptions;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Map;

import monterey.venue.jms.spi.Broker;

public class InmemoryBrokerImpl extends AbstractEntity implements InmemoryBroker {

    /**
     * Set by start and cleared by stop only after shutdown succeeds; if shutdown throws, the field
     * and both attributes keep their values.
     */
    private Broker broker;

    public InmemoryBrokerImpl() {
        this(MutableMap.of(),null);
    }
    public InmemoryBrokerImpl(@SuppressWarnings("rawtypes") final Map flags) {
        this(flags,null);
    }
    public InmemoryBrokerImpl(final Entity parent) {
        this(MutableMap.of(),parent);
    }
    public InmemoryBrokerImpl(@SuppressWarnings("rawtypes") final Map flags, final Entity parent) {
        super(flags,parent);
    }
    
    @Override
    public void setBrokerUrl() {
        // The URL cannot be set from outside; it is published only by start, from the started
        // broker.
        throw new UnsupportedOperationException();
    }
    @Override
    public void start(final Collection<? extends Location> locs) {
        // Fails with a NullPointerException naming "brokerFactory" before anything is created, so
        // a missing factory leaves no half-started broker.
        Preconditions.checkNotNull(getConfig(brokerFactory), "brokerFactory");
        try {
            this.broker = getConfig(InmemoryBroker.brokerFactory).newBroker();
            this.broker.start();
            // The URL is published before SERVICE_UP, so by the time the service shows as up the
            // URL attribute is already set.
            setAttribute(BROKER_URL, this.broker.getUrl());
            setAttribute(SERVICE_UP, true);
        } catch (final Exception e) {
            throw Exceptions.propagate(e);
        }
    }
    @Override
    public void stop() {
        // Null when start was never called, failed before the broker was made, or after a stop;
        // then stop does nothing.
        if (broker != null) {
            try {
                broker.shutdown();
                broker = null;
                setAttribute(SERVICE_UP, false);
                setAttribute(BROKER_URL, null);
            } catch (final Exception e) {
                throw Exceptions.propagate(e);
            }
        }
    }
    @Override
    public void restart() {
        throw new UnsupportedOperationException();
    }


}
