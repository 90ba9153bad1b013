/*
 * Walks up an entity's parent chain to find the nearest ancestor of a given type.
 */
package monterey.brooklyn;

import brooklyn.entity.Entity;

import java.util.NoSuchElementException;

public class Entities2 {
    
    /**
     * The search starts at the parent, so the entity itself never matches, and reaching the root
     * throws NoSuchElementException instead of returning null.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Entity> T findAncestor(Entity descendant, Class<T> clazz) {
        Entity contender = descendant.getParent();
        while (contender != null) {
            if (clazz.isInstance(contender)) return (T) contender;
            contender = contender.getParent();
        }
        throw new NoSuchElementException("No ancestor of type "+clazz+" for entity "+descendant);
    }

    
    //TODO any of this should be in common brooklyn?
}
