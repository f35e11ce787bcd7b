/*
 * Supplies a Transition that is never cacheable, using one shared instance and one shared factory
 * for every resource type through unchecked casts.
 */
package transition;

import com.bumptech.glide.load.DataSource;

public class NoneTransition<R> implements Transition<R> {
    private static final TransitionFactory FACTORY = new NoneTransitionFactory();
    static final NoneTransition<?> INSTANCE = new NoneTransition<>();

    public static <R> TransitionFactory<R> getFactory() {
        return (TransitionFactory<R>) FACTORY;
    }

    @Override
    public boolean isCacheable(R resource, Transition.Options options) {
        return false;
    }

    public static class NoneTransitionFactory<R> implements TransitionFactory<R> {
        @Override
        public Transition<R> create(DataSource dataSource, boolean flag) {
            // Ignores the data source and the flag and returns the shared instance.
            return (Transition<R>) NoneTransition.INSTANCE;
        }
    }
}
