/*
 * Keeps handlers in registration order and returns the first one whose registered type is the
 * queried class or one of its supertypes. Because of this, an earlier broad registration shadows a
 * later, more specific one. Both methods lock the instance.
 */
package app.dispatch;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import handler.TypeListener;

public class ClassHandlerList {
    private final List handlers;

    public ClassHandlerList() {
        handlers = new ArrayList();
    }

    public synchronized void register(Class type, TypeListener handler) {
        handlers.add(new Entry(type, handler));
    }

    public synchronized TypeListener find(Class type) {
        Iterator entryIter = handlers.iterator();
        while (entryIter.hasNext()) {
            Entry entry = (Entry) entryIter.next();
            if (entry.matches(type)) {
                return entry.handler;
            }
        }
        // No entry's type is assignable from the queried class, so the caller receives null.
        return null;
    }

    private static final class Entry {
        private final Class type;
        final TypeListener handler;

        Entry(Class type, TypeListener handler) {
            this.type = type;
            this.handler = handler;
        }

        boolean matches(Class type) {
            return this.type.isAssignableFrom(type);
        }
    }

}
