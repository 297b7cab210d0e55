/*
 * Reuses objects through a queue guarded by its own lock: acquire takes a pooled object or creates
 * one of the given type, and release drops objects once maxSize are held.
 */
package unnamed;

public final class ObjectPool
{
    private LinkedQueue pool = new LinkedQueue();
    private int maxSize;

    public ObjectPool(int maxSize)
    {
        this.maxSize = maxSize;
    }

    public final Object acquire(Class type)
    {
        synchronized(pool)
        {
            if(pool.isEmpty())
                return RuntimeUtils.newInstanceOf(type);
            else
                return pool.get();
        }
    }

    public final void release(Object object)
    {
        synchronized(pool)
        {
            if(pool.size < maxSize)
                pool.add(object);
        }
    }
}
