/*
 * Keeps a broker's id and its message broker in entity config and holds the lock manager that
 * other code fetches through getBrokerLockManager. The four-argument constructor builds that
 * manager at once, while the no-argument and flags constructors leave it null until
 * onManagementStarting creates one from the stored BROKER_ID. The manager's id is fixed when it is
 * made, so BROKER_ID must be set before then.
 */
package monterey.brooklyn;

import brooklyn.entity.Entity;
import brooklyn.entity.basic.AbstractEntity;
import brooklyn.entity.messaging.MessageBroker;

import java.util.Map;

import monterey.control.BrokerManager;
import monterey.control.TransitionLock;
import monterey.venue.management.BrokerId;

public class MontereyBrokerImpl extends AbstractEntity implements MontereyBroker {
    /**
     * Transient, so it is not serialized and comes back null after deserialization. Volatile, so a
     * manager created in onManagementStarting is seen by other threads reading
     * getBrokerLockManager.
     */
    private transient volatile BrooklynBrokerManager brokerLockManager;
    
    class BrooklynBrokerManager implements BrokerManager {
        private final BrokerId brokerId;
        private final TransitionLock mutex;
        private volatile boolean terminated;
        
        BrooklynBrokerManager(BrokerId brokerId) {
            this.brokerId = brokerId;
            // Each manager makes one TransitionLock when it is built and mutex() always returns
            // that same lock, so every transition on this broker contends on it.
            mutex = new TransitionLock(this);
        }
        public TransitionLock mutex() {
            return mutex;
        }
        @Override public BrokerId getId() {
            return brokerId;
        }
        public BrokerId getBrokerId() {
            return brokerId;
        }
        /**
         * Reports true even after setTerminated; callers see termination only through
         * isTerminated.
         */
        @Override public boolean isRunning() {
            return true;
        }
        public boolean isTerminated() {
            return terminated;
        }
        public void setTerminated() {
            terminated = true;
        }
        @Override public String toString() {
            return "BrokerManager(" + brokerId + ")";
        }
    }
    
    public MontereyBrokerImpl() {
    }

    public MontereyBrokerImpl(Map flags, Entity parent) {
        super(flags, parent);
    }

    MontereyBrokerImpl(Map flags, MessageBroker broker, BrokerId brokerId) {
        this(flags, broker, brokerId, null);
    }

    MontereyBrokerImpl(Map flags, MessageBroker broker, BrokerId brokerId, Entity parent) {
        super(flags, parent);
        // The id goes into config first so that getBrokerId and any later onManagementStarting
        // read the same value the manager was built with.
        setConfig(BROKER_ID, brokerId);
        setConfig(BROKER, broker);
        brokerLockManager = new BrooklynBrokerManager(brokerId);
    }

    @Override
    public void onManagementStarting() {
        // The null check keeps a manager already built by a constructor. Otherwise the id is read
        // from config, so a broker made without BROKER_ID set gets a manager whose id is null.
        if (brokerLockManager==null) brokerLockManager = new BrooklynBrokerManager(getBrokerId());
    }

    @Override
    public BrokerId getBrokerId() {
        return getConfig(BROKER_ID);
    }

    @Override
    public BrokerManager getBrokerLockManager() {
        return brokerLockManager;
    }
}
