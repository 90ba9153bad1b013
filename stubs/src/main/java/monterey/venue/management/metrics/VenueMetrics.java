/* Stand-in for the outside actor runtime (no registry serves it): written from this project's callers. */
package monterey.venue.management.metrics;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

/** Counts for a whole venue, as sent in its "monterey.event.metrics.venue" notification. */
public class VenueMetrics {
    private static final String[] NAMES = {"numActors", "totalMessagesReceived", "totalMessagesSent", "queueLength"};

    private final int numActors;
    private final long totalMessagesReceived;
    private final long totalMessagesSent;
    private final long queueLength;

    public VenueMetrics(int numActors, long totalMessagesReceived, long totalMessagesSent, long queueLength) {
        this.numActors = numActors;
        this.totalMessagesReceived = totalMessagesReceived;
        this.totalMessagesSent = totalMessagesSent;
        this.queueLength = queueLength;
    }

    public int getNumActors() { return numActors; }
    public long getTotalMessagesReceived() { return totalMessagesReceived; }
    public long getTotalMessagesSent() { return totalMessagesSent; }
    public long getQueueLength() { return queueLength; }

    public CompositeData toJmxCompositeData() throws OpenDataException {
        CompositeType type = new CompositeType("VenueMetrics", "Venue metrics", NAMES, NAMES,
                new OpenType<?>[] {SimpleType.INTEGER, SimpleType.LONG, SimpleType.LONG, SimpleType.LONG});
        return new CompositeDataSupport(type, NAMES, new Object[] {numActors, totalMessagesReceived, totalMessagesSent, queueLength});
    }

    public static VenueMetrics fromJmxCompositeData(CompositeData data) throws OpenDataException {
        return new VenueMetrics((Integer) data.get("numActors"), (Long) data.get("totalMessagesReceived"),
                (Long) data.get("totalMessagesSent"), (Long) data.get("queueLength"));
    }
}
