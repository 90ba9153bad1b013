/* Stand-in for the outside actor runtime (no registry serves it): written from this project's callers. */
package monterey.venue.management.jmx;

import javax.management.Notification;
import javax.management.NotificationListener;

import monterey.venue.management.VenueId;
import monterey.venue.management.VenueOutboundListener;

/** Passes a venue's own reports, received as JMX notifications, to its outbound listener. */
public class VenueNotificationListenerToVenueOutboundListener implements NotificationListener {
    private final VenueOutboundListener listener;

    public VenueNotificationListenerToVenueOutboundListener(VenueOutboundListener listener) {
        this.listener = listener;
    }

    @Override
    public void handleNotification(Notification notification, Object handback) {
        if (VenueControllerMBean.VENUE_TERMINATED.equals(notification.getType())) {
            listener.onVenueTerminated(new VenueId((String) notification.getUserData()));
        }
    }
}
