// Stand-in for net.minecraftforge.eventbus.EventBus (Forge's event bus, not the real one): @SubscribeEvent methods found by
// parameter type, addListener, priorities, cancelling.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import net.minecraftforge.eventbus.api.*;

public class EventBus implements IEventBus {
    /** type == null: an addListener lambda whose event type is learnt on first calls (see accepts). */
    private record Listener(Object owner, EventPriority priority, boolean receiveCanceled, Class<?> type,
                            Consumer<Event> call, Map<Class<?>, Boolean> accepts) {}

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Set<Object> registered = Collections.newSetFromMap(new IdentityHashMap<>());

    @Override
    public synchronized void register(Object target) {
        if (!registered.add(target)) return; // like Forge, a second register of the same target is ignored
        boolean isClass = target instanceof Class;
        Class<?> cls = isClass ? (Class<?>) target : target.getClass();
        for (Method m : cls.getMethods()) {
            SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
            if (sub == null || Modifier.isStatic(m.getModifiers()) != isClass) continue;
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0]))
                throw new IllegalArgumentException("@SubscribeEvent method " + m + " must take exactly one Event");
            m.setAccessible(true);
            Object receiver = isClass ? null : target;
            add(new Listener(target, sub.priority(), sub.receiveCanceled(), params[0], e -> invoke(m, receiver, e), null));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        // Forge resolves the lambda's event type when it is added; this stub passes it every
        // posted event and learns from ClassCastException which classes fit.
        add(new Listener(listener, EventPriority.NORMAL, false, null, (Consumer<Event>) listener, new HashMap<>()));
    }

    @Override
    public synchronized void unregister(Object target) {
        registered.remove(target);
        listeners.removeIf(l -> l.owner == target);
    }

    @Override
    public boolean post(Event event) {
        for (Listener l : listeners) { // snapshot: handlers may (un)register while an event runs
            if (event.isCanceled() && !l.receiveCanceled) continue;
            if (l.type != null) {
                if (l.type.isInstance(event)) l.call.accept(event);
            } else {
                callUntyped(l, event);
            }
        }
        // Forge reports cancellation only for cancelable events; here any event's flag is returned
        // as set.
        return event.isCanceled();
    }

    /** The lambda's own cast throws ClassCastException in a hidden frame, so the top visible frame is this class. */
    private void callUntyped(Listener l, Event event) {
        Boolean ok = l.accepts.get(event.getClass());
        if (Boolean.FALSE.equals(ok)) return;
        try {
            l.call.accept(event);
            l.accepts.put(event.getClass(), true);
        } catch (ClassCastException e) {
            StackTraceElement[] st = e.getStackTrace();
            if (ok == null && st.length > 0 && st[0].getClassName().equals(EventBus.class.getName())) {
                l.accepts.put(event.getClass(), false);
            } else {
                throw e;
            }
        }
    }

    private synchronized void add(Listener l) {
        int i = 0;
        while (i < listeners.size() && listeners.get(i).priority.ordinal() <= l.priority.ordinal()) i++;
        listeners.add(i, l);
    }

    private static void invoke(Method m, Object receiver, Event e) {
        try {
            m.invoke(receiver, e);
        } catch (InvocationTargetException ex) {
            Throwable c = ex.getCause();
            if (c instanceof RuntimeException r) throw r;
            if (c instanceof Error err) throw err;
            throw new RuntimeException(c);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
