/*
 * Keeps a pool of reusable objects made by a Creator, moving each object between a free set and a
 * busy set under one lock. Callers either pair get with release themselves or use withObject,
 * which does both around an Action.
 */
package im.onetoone.android.onetoone.util;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Can be used to reuse instances of objects based on needs of a concrete
 * application, not expected to be used globally.
 */
public class ObjectPool<T> {
	public interface Creator<T> {
		T create();
	}

	public interface Action<T, V> {
		V perform(T t);
	}

	private final Creator<T> creator;
	/**
	 * busy and free never share an object; get moves it into busy and release moves it back.
	 */
	private final Set<T> busy = new LinkedHashSet<T>();
	private final Set<T> free = new LinkedHashSet<T>();
	private final Object monitor = new Object();

	public ObjectPool(Creator<T> creator) {
		this.creator = creator;
	}

	/**
	 * The object is released even if perform throws, so it cannot stay stuck in busy.
	 */
	public <V> V withObject(Action<T, V> callable) {
		T t = get();
		try {
			return callable.perform(t);
		} finally {
			release(t);
		}
	}

	public T get() {
		synchronized (monitor) {
			T object;
			if (!free.isEmpty()) {
				// LinkedHashSet iterates in insertion order, so the object released earliest is
				// reused first.
				object = free.iterator().next();
				free.remove(object);
			} else {
				// The creator runs while the lock is held, so a slow create blocks other get and
				// release calls.
				object = creator.create();
			}
			busy.add(object);
			return object;
		}
	}

	public void release(T object) {
		synchronized (monitor) {
			// Releasing an object twice, or one this pool never handed out, throws before the free
			// set changes.
			final boolean removed = busy.remove(object);
			if (!removed) {
				throw new IllegalArgumentException(
						"This object isn't locked by this pool");
			}
			free.add(object);
		}
	}
}
