package kr.co.sysavan.comico.widget;

import java.util.HashSet;
import java.util.WeakHashMap;

/**
 * Keeps items as WeakHashMap keys, so an item the caller no longer references can drop out.
 * toHashSet returns a strong copy for iterating.
 */
public class WeakSet<T>
{
    /**
     * This one value is shared by every entry, since only the keys are used.
     */
    Object placeholder = new Object();
    WeakHashMap<T, Object> items = new WeakHashMap<T, Object>();
    
    public HashSet<T> toHashSet()
    {
        return new HashSet<T>(items.keySet());
    }
    public synchronized void add(T item)
    {
        items.put(item, placeholder);
    }
    public synchronized void remove(T item)
    {
        items.remove(item);
    }
}
