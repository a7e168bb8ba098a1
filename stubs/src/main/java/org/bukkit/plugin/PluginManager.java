// Stands in for the Bukkit server API: org.bukkit.plugin.PluginManager (the loaded plug-ins and the event bus).
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class PluginManager {
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    /** The plug-in of that name, or null when it is not there. */
    public synchronized Plugin getPlugin(String name) { return plugins.get(name); }

    /** Registers every @EventHandler method of the listener (and its superclasses). */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Throws IllegalStateException where Bukkit throws its IllegalPluginAccessException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                EventHandler eh = m.getAnnotation(EventHandler.class);
                if (eh == null || m.isBridge() || m.isSynthetic()) continue;
                if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    plugin.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \"" + m + "\" in " + listener.getClass());
                    continue;
                }
                m.setAccessible(true);
                handlers.add(new Handler(listener, plugin, m, m.getParameterTypes()[0], eh.priority(), eh.ignoreCancelled()));
            }
        }
    }

    /** Calls the handlers for the event's type, LOWEST to MONITOR; a handler's exception is logged by its plug-in. */
    public void callEvent(Event event) {
        // With no server set, both thread checks are skipped, while Bukkit always makes them.
        if (Bukkit.getServer() != null) {
            if (event.isAsynchronous() && Bukkit.isPrimaryThread()) throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
            if (!event.isAsynchronous() && !Bukkit.isPrimaryThread()) throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        List<Handler> matching = new ArrayList<>();
        // Any handler whose parameter type the event is an instance of gets called, so a handler
        // for an abstract parent such as InventoryEvent receives every subclass; Bukkit keeps one
        // handler list per event class, found through getHandlerList, and refuses to register an
        // event class without one.
        for (Handler h : handlers) if (h.type.isInstance(event)) matching.add(h);
        matching.sort(Comparator.comparing(h -> h.priority));
        for (Handler h : matching) {
            if (!h.plugin.isEnabled()) continue;
            if (h.ignoreCancelled && event instanceof Cancellable && ((Cancellable) event).isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                h.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + h.plugin.getDescription().getFullName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // ---- stand-in server side ----

    public synchronized void addPlugin(Plugin plugin) { plugins.put(plugin.getName(), plugin); }

    /** Drops the plug-in's event handlers (when it is disabled). */
    public void unregisterAll(Plugin plugin) { handlers.removeIf(h -> h.plugin == plugin); }

    private static final class Handler {
        final Listener listener;
        final Plugin plugin;
        final Method method;
        final Class<?> type;
        final EventPriority priority;
        final boolean ignoreCancelled;

        Handler(Listener listener, Plugin plugin, Method method, Class<?> type, EventPriority priority, boolean ignoreCancelled) {
            this.listener = listener;
            this.plugin = plugin;
            this.method = method;
            this.type = type;
            this.priority = priority;
            this.ignoreCancelled = ignoreCancelled;
        }
    }
}
