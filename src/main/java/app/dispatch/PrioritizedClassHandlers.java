/*
 * Returns the first registered handler whose type is the queried class or a supertype, or null if
 * none matches. add places a handler last and addFirst places it ahead of all earlier entries, so
 * it wins any overlap. All access locks the instance.
 */
package app.dispatch;

import java.util.ArrayList;
import java.util.List;

import handler.ObjectHandler;

public class PrioritizedClassHandlers {
    private final List entries = new ArrayList();

    public synchronized void add(Class type, ObjectHandler handler) {
        entries.add(new Entry(type, handler));
    }

    public synchronized ObjectHandler find(Class type) {
        for (int i = 0, n = entries.size(); i < n; i++) {
            final Entry entry = (Entry) entries.get(i);
            if (entry.matches(type)) {
                return entry.handler;
            }
        }
        return null;
    }

    public synchronized void addFirst(Class type, ObjectHandler handler) {
        // Inserting at index 0 lets this handler shadow every handler registered before it for the
        // same types.
        entries.add(0, new Entry(type, handler));
    }

    private static final class Entry {
        private final Class type;
        final ObjectHandler handler;

        Entry(Class type, ObjectHandler handler) {
            this.type = type;
            this.handler = handler;
        }

        boolean matches(Class type) {
            return this.type.isAssignableFrom(type);
        }
    }

}
