package monterey.brooklyn.qpid;

import brooklyn.entity.messaging.qpid.QpidBroker;

/** A Qpid broker for venues that move actors with the broker's atomic subscriber switch. */
public interface QpidMontereyBroker extends QpidBroker {
}
