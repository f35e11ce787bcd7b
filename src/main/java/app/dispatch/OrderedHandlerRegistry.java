/*
 * Groups pair handlers under string keys and answers lookups by walking the keys in a shared
 * order, then each key's bindings in list order. The order starts as first-use order of keys;
 * reorder can change it. findHandlers collects the matching handlers, while findDistinctHandlers
 * collects the distinct target classes of the matching bindings. Every public method is
 * synchronized, and listFor runs only inside them.
 */
package app.dispatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import handler.PairListener;

public class OrderedHandlerRegistry {
    private final List order = new ArrayList();
    private final Map byKey = new HashMap();

    /**
     * Appends the key to the order on its first use and lazily creates its binding list, so every
     * key in order from here has a list.
     */
    private synchronized List listFor(String key) {
        if (!order.contains(key)) {
            order.add(key);
        }
        List list = (List) byKey.get(key);
        if (list == null) {
            list = new ArrayList();
            byKey.put(key, list);
        }
        return list;
    }

    public synchronized void add2(String key, PairListener handler, Class sourceType, Class targetType) {
        List list = listFor(key);
        list.add(new Binding(sourceType, targetType, handler));
    }

    public synchronized List findHandlers(Class sourceType, Class targetType) {
        List result = new ArrayList();
        for (final String key : (List<String>)order) {
            List list = (List) byKey.get(key);
            // Keys placed into order by reorder without any binding have no list and are skipped.
            if (list == null) {
                continue;
            }
            for (final Binding binding : (List<Binding>)list) {
                if (binding.matches(sourceType, targetType)) {
                    result.add(binding.handler);
                }
            }
        }
        return result;
    }

    public synchronized List findDistinctHandlers(Class sourceType, Class targetType) {
        List result = new ArrayList();
        for (final String key : (List<String>)order) {
            List list = (List) byKey.get(key);
            if (list == null) {
                continue;
            }
            for (final Binding binding : (List<Binding>)list) {
                // Collects the binding's target class rather than its handler; contains drops
                // repeats, keeping first-seen order.
                if (binding.matches(sourceType, targetType) && !result.contains(binding.target)) {
                    result.add(binding.target);
                }
            }
        }
        return result;
    }

    public synchronized void addFirst(String key, PairListener handler, Class sourceType, Class targetType) {
        List list = listFor(key);
        // Moves ahead only within this key's list; the key's place in the order is unchanged.
        list.add(0, new Binding(sourceType, targetType, handler));
    }

    public synchronized void reorder(List newOrder) {
        // Keys named in newOrder come first in the given sequence, and the other old keys follow
        // in their former relative order. For example, order [a,b,c] with newOrder [c,x] becomes
        // [c,x,a,b].
        List copy = new ArrayList(order);
        order.clear();
        for (int i = 0, n = newOrder.size(); i < n; i++) {
            order.add(newOrder.get(i));
        }
        for (int i = 0, n = copy.size(); i < n; i++) {
            Object key = copy.get(i);
            if (newOrder.contains(key)) {
                continue;
            }
            order.add(key);
        }
    }

    private static class Binding {
        private final Class source;
        final Class target;
        final PairListener handler;

        public Binding(Class source, Class target, PairListener handler) {
            this.source = source;
            this.target = target;
            this.handler = handler;
        }

        public boolean matches(Class sourceType, Class targetType) {
            // The source matches when the query source is the same class or a subtype; the target
            // matches when the binding target is the same or a subtype of the query target. For
            // example, a Number→Integer binding matches a query of (Integer, Number).
            return source.isAssignableFrom(sourceType) && targetType.isAssignableFrom(target);
        }
    }


}
