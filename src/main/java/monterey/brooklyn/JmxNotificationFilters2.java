package monterey.brooklyn;

import javax.management.NotificationFilter;
import javax.management.NotificationFilterSupport;

public class JmxNotificationFilters2 {

    /** A filter of notifications by type; serializable, so it can be sent to a remote MBean server. */
    public static NotificationFilter matchesType(String type) {
        NotificationFilterSupport result = new NotificationFilterSupport();
        // Passes notifications whose type starts with the given type, so a type string also
        // matches its subtypes.
        result.enableType(type);
        return result;
    }
}
