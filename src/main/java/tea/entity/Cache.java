/*
 * Size-bounded cache in access order: the third constructor argument enables access ordering, so
 * get moves an entry to the end, and removeEldestEntry drops the least recently used entry once
 * size exceeds maxSize.
 */
package tea.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Cache extends LinkedHashMap {
	int maxSize;

	public Cache(int maxSize) {
		super(100, 0.75f, true);
		this.maxSize = maxSize;
	}

	protected boolean removeEldestEntry(Map.Entry eldest) {
		return size() > maxSize;
	}

	private final Lock lock = new ReentrantLock();

	public Object get(Object id) {
		// Access-ordered get also reorders the map, so reads synchronize on the map just as put
		// and remove do.
		synchronized (this) {
			return super.get(id);
		}
	}

	public Object put(Object key, Object value) {
		synchronized (this) {
			return super.put(key, value);
		}
	}

	public Object remove(Object key) {
		synchronized (this) {
			return super.remove(key);
		}
	}
}
