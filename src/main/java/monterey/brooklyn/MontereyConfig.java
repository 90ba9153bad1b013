/*
 * Builds and manages a MontereyNetwork under a parent entity from an argument map plus a Groovy
 * descriptor closure. readDescriptor runs the closure against a delegate that records each
 * name(value) call. isNetworkFlag checks each name against MontereyNetwork's @SetFromFlag fields,
 * and the merged flags configure the new entity.
 */
package monterey.brooklyn;

import brooklyn.entity.Entity;
import brooklyn.entity.basic.Entities;
import brooklyn.entity.basic.EntityLocal;
import brooklyn.entity.proxying.EntitySpecs;
import brooklyn.util.MutableMap;
import brooklyn.util.flags.SetFromFlag;

import com.google.common.collect.Maps;

import groovy.lang.Closure;
import groovy.lang.GroovyObjectSupport;
import groovy.lang.MissingMethodException;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Creates a network from a descriptor closure, in which each call {@code name(value)} sets the
 * network flag of that name, e.g. {@code initialActors([...])} or {@code minVenuesPerLocation(1)}.
 */
public class MontereyConfig {

    public static MontereyNetwork createNetwork(Map networkArgs, Entity parent, Closure descriptor) {
        // Descriptor entries are added after networkArgs, so a flag given both ways takes the
        // descriptor's value. For example, args minVenuesPerLocation=2 with descriptor
        // minVenuesPerLocation(1) give 1.
        Map flags = MutableMap.builder()
                .putAll(networkArgs)
                .putAll(readDescriptor(descriptor))
                .build();
        // parent must be an EntityLocal; its management context creates the network as parent's
        // child.
        MontereyNetwork network = ((EntityLocal) parent).getManagementContext().getEntityManager().createEntity(
                EntitySpecs.spec(MontereyNetwork.class).parent(parent).configure(flags));
        Entities.manage(network);
        return network;
    }

    private static Map<String, Object> readDescriptor(Closure descriptor) {
        final Map<String, Object> result = Maps.newLinkedHashMap();
        if (descriptor == null) return result;
        // Works on a clone, so the caller's closure keeps its own delegate and resolve strategy.
        Closure closure = (Closure) descriptor.clone();
        closure.setDelegate(new GroovyObjectSupport() {
            @Override public Object invokeMethod(String name, Object args) {
                Object[] values = (Object[]) args;
                // A call needs exactly one argument and a known flag name. A two-argument call or
                // a misspelt name throws MissingMethodException, and a repeated name keeps its
                // last value.
                if (values.length != 1 || !isNetworkFlag(name)) throw new MissingMethodException(name, MontereyNetwork.class, values);
                result.put(name, values[0]);
                return null;
            }
        });
        // DELEGATE_FIRST makes calls resolve to the recorder before the closure's owner.
        closure.setResolveStrategy(Closure.DELEGATE_FIRST);
        closure.call();
        return result;
    }

    private static boolean isNetworkFlag(String name) {
        // getFields returns only public fields, inherited ones included. The match is on the
        // annotation's value, not on the field name.
        for (Field field : MontereyNetwork.class.getFields()) {
            SetFromFlag flag = field.getAnnotation(SetFromFlag.class);
            if (flag != null && name.equals(flag.value())) return true;
        }
        return false;
    }
}
