/*
 * Provides a shared Guava function that maps a location to its name and passes null through as
 * null.
 */
package monterey.brooklyn;

import brooklyn.location.Location;

import com.google.common.base.Function;

public class LocationFunctions {

    private static class ToNameFunction implements Function<Location, String> {
        static final ToNameFunction INSTANCE = new ToNameFunction();

        @Override
        public String apply(Location input) {
            return input == null ? null : input.getName();
        }

        @Override
        public String toString() {
            return "ToName";
        }
    }

    /**
     * Returns the same stateless instance on each call.
     */
    public static Function<Location, String> name() {
        return ToNameFunction.INSTANCE;
    }
}
