// Stand-in of the host client (the practice-management desktop program), which can't be had here.
package de.t2med.common.client.toolkit.inject;

import java.util.HashMap;
import java.util.Map;

/** Hands out the service registered for a class, or null when there is none. */
public class InjectorStrategy {
    private final Map<Class<?>, Object> beans = new HashMap<>();

    public <T> void register(Class<T> type, T bean) {
        beans.put(type, bean);
    }

    public <T> T getBean(Class<T> type) {
        return type.cast(beans.get(type));
    }
}
