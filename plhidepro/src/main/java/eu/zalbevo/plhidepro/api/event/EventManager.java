/*
 * Delivers an event to the listeners registered for its exact runtime class. Each listener is
 * wrapped so it can be stored as a Consumer<Object>, and the wrapper casts the event back to the
 * registered class.
 */
package eu.zalbevo.plhidepro.api.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Hands PlHidePro's events to the listeners other plug-ins registered for their class.
 */
public class EventManager {

    public static final EventManager INSTANCE = new EventManager();
    private final Map<Class<?>, List<Consumer<Object>>> listeners = new ConcurrentHashMap<>();

    public <E> void registerListener(Class<E> eventClass, Consumer<E> listener) {
        // CopyOnWriteArrayList lets listeners be added during a dispatch without disturbing the
        // loop that is running.
        listeners.computeIfAbsent(eventClass, c -> new CopyOnWriteArrayList<>()).add(event -> listener.accept(eventClass.cast(event)));
    }

    public void executeEvent(Object event) {
        // The lookup uses the exact class, so a superclass listener does not get subclass events;
        // with no listener, nothing happens.
        listeners.getOrDefault(event.getClass(), List.of()).forEach(listener -> listener.accept(event));
    }
}
