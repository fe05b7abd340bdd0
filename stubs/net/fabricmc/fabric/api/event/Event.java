// Stand-in for Fabric API's Event.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class Event<T> {

    private final Class<T> type;
    private final List<T> listeners = new ArrayList<>();

    public Event(Class<T> type) {
        this.type = type;
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    public T invoker() {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // A listener's exception comes out wrapped in UndeclaredThrowableException, unlike
            // Fabric's invokers.
            for (T listener : listeners)
                method.invoke(listener, args);
            return null;
        }));
    }
}
