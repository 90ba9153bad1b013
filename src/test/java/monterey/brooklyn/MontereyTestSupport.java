/*
 * Base for network tests. startNetwork builds and sets up an in-memory fixture and starts the
 * network with the given arguments and descriptor calls. It keeps the network and a reply-keeping
 * prodder in fields for subclasses. The assertion helpers wait for asynchronous effects by
 * polling, and the fixture is shut down after the class even if setup failed part way.
 */
package monterey.brooklyn;

import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;
import static org.testng.Assert.fail;

import com.google.common.base.Throwables;

import groovy.lang.Closure;
import groovy.lang.GroovyObject;

import java.util.Map;
import java.util.concurrent.Callable;

import monterey.brooklyn.inmemory.InmemoryFixture;
import monterey.brooklyn.util.ActorProdder;
import monterey.venue.management.BasicActorRef;

import org.testng.Assert.ThrowingRunnable;
import org.testng.annotations.AfterClass;

/** Starts an in-memory network for a test class, and shuts it down after. */
public abstract class MontereyTestSupport {

    protected InmemoryFixture fixture;
    protected MontereyNetwork network;
    /** The network's prodder, which keeps the answers it receives. */
    protected ActorProdder prodder;

    /**
     * Must run before the other helpers, which read the fields it sets.
     */
    protected void startNetwork(Map<String, ?> networkArgs, Map<String, ?> descriptorCalls) {
        fixture = new InmemoryFixture();
        fixture.setup();
        fixture.startMonterey(networkArgs, descriptor(descriptorCalls));
        network = fixture.montereyNetwork;
        prodder = network.createActorProdder();
    }

    @AfterClass(alwaysRun = true)
    public void shutdownNetwork() throws Exception {
        // fixture is null when startNetwork never ran, so there is nothing to shut down.
        if (fixture != null) fixture.shutdown();
    }

    /** A descriptor closure making the call name(value) for each entry. */
    protected static Closure descriptor(final Map<String, ?> calls) {
        // Each name resolves against the delegate set by whoever runs the closure, so an entry
        // actorTypes to m becomes delegate.actorTypes(m).
        return new Closure<Void>(null) {
            public void doCall() {
                for (Map.Entry<String, ?> call : calls.entrySet()) {
                    ((GroovyObject) getDelegate()).invokeMethod(call.getKey(), new Object[] {call.getValue()});
                }
            }
        };
    }

    protected Actor actor(String id) {
        return network.getActor(new BasicActorRef(id));
    }

    protected void assertAnswer(final String answer) throws Exception {
        eventually("answer " + answer, () -> prodder.getReceivedMessages().contains(answer));
    }

    /** The call fails with IllegalArgumentException, perhaps wrapped by the effector call. */
    protected static void assertRefused(ThrowingRunnable call) {
        Throwable thrown = expectThrows(RuntimeException.class, call);
        // The root cause is checked because an effector call may wrap the IllegalArgumentException
        // in other runtime exceptions.
        assertTrue(Throwables.getRootCause(thrown) instanceof IllegalArgumentException, thrown.toString());
    }

    protected static void eventually(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 100 ms for up to 20 s; a condition that returns null counts as false.
        long deadline = System.currentTimeMillis() + 20 * 1000;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > deadline) fail("Timed out waiting for: " + what);
            Thread.sleep(100);
        }
    }
}
