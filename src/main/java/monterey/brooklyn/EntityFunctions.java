/*
 * Turns reading an attribute sensor into a Guava Function over entities, so entity collections can
 * be transformed into their attribute values.
 */
package monterey.brooklyn;

import brooklyn.entity.Entity;
import brooklyn.event.AttributeSensor;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;

/** Convenience methods for creating functions on Entity instances */
public class EntityFunctions {

    /**
     * Equality and hash depend only on the sensor, so two functions built for the same sensor are
     * interchangeable, for example as map keys.
     */
    private static class AttributeValueFunction<T> implements Function<Entity, T> {
        private final AttributeSensor<T> attribute;

        AttributeValueFunction(AttributeSensor<T> attribute) {
            // A null sensor fails at construction with NullPointerException rather than later in
            // apply.
            this.attribute = Preconditions.checkNotNull(attribute, "attribute");
        }

        @Override
        public T apply(Entity input) {
            // A null entity yields null instead of throwing, which lets the function run over
            // collections holding nulls.
            return (input == null) ? null : input.getAttribute(attribute);
        }

        @Override
        public int hashCode() {
            return attribute.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof AttributeValueFunction) {
                if (attribute.equals(((AttributeValueFunction<?>) obj).attribute))
                    return true;
            }
            return false;
        }

        @Override
        public String toString() {
            return "AttributeValue(" + attribute.getName() + ")";
        }
    }

    public static <T> Function<Entity, T> valueOf(AttributeSensor<T> attribute) {
        return new AttributeValueFunction<T>(attribute);
    }
}
