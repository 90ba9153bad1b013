/*
 * Turns an actor's cumulative per-source message counts into per-second rates for each sending
 * actor and publishes them on a target sensor. Each event is stored with its time in two aligned
 * queues. The average is taken between the oldest and newest stored samples, after samples older
 * than the time window are pruned. Source refs are resolved to Actor entities through the network.
 */
package monterey.brooklyn.enricher;

import brooklyn.enricher.basic.AbstractTransformingEnricher;
import brooklyn.entity.basic.EntityLocal;
import brooklyn.event.AttributeSensor;
import brooklyn.event.SensorEvent;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;

import monterey.actor.ActorRef;
import monterey.brooklyn.Actor;
import monterey.brooklyn.MontereyNetwork;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActorAvgUsagePerSecEnricher extends AbstractTransformingEnricher<Map> {

    private static final Logger LOG = LoggerFactory.getLogger(ActorAvgUsagePerSecEnricher.class);

    private final MontereyNetwork montereyNetwork;
    private final long timePeriodMs;
    
    /**
     * values and timestamps are index-aligned and always added to or removed from together.
     */
    private final LinkedList<Map<ActorRef, Long>> values = new LinkedList<Map<ActorRef,Long>>();
    private final LinkedList<Long> timestamps = new LinkedList<Long>();
    
    public ActorAvgUsagePerSecEnricher(MontereyNetwork montereyNetwork, Actor actor, AttributeSensor<Map> target, long timePeriodMs) {
        // The source sensor is always Actor.MESSAGE_SOURCE_COUNTS, so only the target sensor is
        // configurable.
        super(actor, (AttributeSensor) Actor.MESSAGE_SOURCE_COUNTS, target);
        this.montereyNetwork = montereyNetwork;
        this.timePeriodMs = timePeriodMs;
    }
    
    @Override
    public void setEntity(EntityLocal entity) {
        super.setEntity(entity);

    }

    @Override
    public void onEvent(SensorEvent<Map> event) {
        onEvent(event, event.getTimestamp());
    }

    /**
     * Takes the sample time as a parameter, so a caller can replay events with chosen times; the
     * result is set on the target sensor at once.
     */
    public void onEvent(SensorEvent<Map> event, long eventTime) {
        // FIXME What about rebind or venue migration?
        values.addLast((Map<ActorRef, Long>) event.getValue());
        timestamps.addLast(eventTime);
        
        entity.setAttribute((AttributeSensor) target, getAverage(eventTime));
    }
    
    /**
     * Uses the wall clock as "now", so pruning is measured against the current time, not the last
     * event.
     */
    public Map<Actor, Double> getAverage() {
        return getAverage(System.currentTimeMillis());
    }
    
    public Map<Actor, Double> getAverage(long now) {
        pruneValues(now);
        
        // After the first event only one sample exists, so no rate can be formed and an empty map
        // is returned.
        if (values.size() < 2) {
            return Collections.<Actor, Double>emptyMap();
        }

        Map<ActorRef, Long> oldest = values.getFirst();
        Map<ActorRef, Long> newest = values.getLast();
        long newestTimestamp = timestamps.getLast();
        long oldestTimestamp = timestamps.getFirst();
        long interval = newestTimestamp - oldestTimestamp;

        Map<Actor, Double> result = Maps.newLinkedHashMap();
        
        // Sources present only in the oldest sample are dropped. A zero or negative change, for
        // example after a counter reset, is skipped, and so is every source when both samples
        // carry the same timestamp.
        for (ActorRef sourceRef : newest.keySet()) {
            Long v1 = oldest.get(sourceRef);
            Long v2 = newest.get(sourceRef);
            
            if (v1 != null && v2 != null) {
                long diff = v2 - v1;
                if (diff > 0 && interval > 0) {
                    // A source ref unknown to the network gives null and is left out of the
                    // result.
                    Actor actor = montereyNetwork.getActor(sourceRef);
                    if (actor != null) {
                        // Counts per millisecond scaled to per second: 50 messages over an
                        // interval of 10000 ms gives 5.0.
                        result.put(actor, ((double)(diff)/interval)*1000d);
                    }
                }
            }
        }

        if (LOG.isTraceEnabled()) LOG.trace("Calculated avgUsagePerSec for actor {}, for timestamp {}, based on values at {} and {}: result={}", new Object[] {entity, now, oldestTimestamp, newestTimestamp, result});
        
        return result;
    }
    
    private void pruneValues(long now) {
        // At least two samples are always kept, even if stale. With a 10000 ms window, now 25000
        // and samples at 5000, 12000, 18000 and 24000, the cutoff is 15000; 5000 and 12000 are
        // dropped and 18000 and 24000 remain.
        while (timestamps.size() > 2 && timestamps.getFirst() < now - timePeriodMs) {
            timestamps.removeFirst();
            values.removeFirst();
        }
    }
}
