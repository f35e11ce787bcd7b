/*
 * Base Glide Resource that wraps one object, reports a fixed size of 1, and reports the object's
 * runtime class.
 */
package app.resource;

import com.bumptech.glide.load.engine.Resource;

public abstract class ObjectResource implements Resource {
    protected final Object value;

    public ObjectResource(Object object) {
        this.value = app.util.Checks.checkNotNull(object);
    }

    @Override
    public final int getSize() {
        // Returns 1 for every object, whatever memory it actually uses.
        return 1;
    }

    @Override
    public void recycle() {
        // nothing to recycle in this case wrapping a simple object
    }

    @Override
    public Class getResourceClass() {
        // Reports the wrapped object's runtime class, so a subclass instance reports its own
        // concrete type.
        return value.getClass();
    }

    @Override
    public final Object get() {
        return value;
    }
}
