// Stand-in for the Paper server API (not Paper): holds the registered listeners and calls them.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private record Handler(Listener listener, Method method, JavaPlugin plugin) {
        int order() { return method.getAnnotation(EventHandler.class).priority().ordinal(); }
    }

    private final List<Handler> handlers = new ArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods are found here, while Bukkit also registers a listener's declared
        // non-public handler methods.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method, plugin));
            }
        }
        handlers.sort(Comparator.comparingInt(Handler::order));
    }

    /** Calls every handler that takes this event, in priority order. */
    public void callEvent(Object event) {
        for (Handler handler : new ArrayList<>(handlers)) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                handler.plugin().getLogger().severe("Could not pass " + event.getClass().getSimpleName() + ": " + cause);
            }
        }
    }
}
