/*
 * Contract for building a Transition for a resource type from the data source it came from and a
 * boolean flag.
 */
package transition;

import com.bumptech.glide.load.DataSource;

public interface TransitionFactory<R> {
    Transition<R> create(DataSource dataSource, boolean flag);
}
