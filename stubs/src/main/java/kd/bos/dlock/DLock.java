// Stand-in for the host platform: a named lock (an in-process ReentrantLock per key).
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DLock {
	private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
	private final ReentrantLock lock;

	private DLock(String key) {
		this.lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
	}

	public static DLock create(String key) {
		return new DLock(key);
	}

	public DLock fastMode() {
		return this;
	}

	public boolean tryLock(long waitMillis) {
		try {
			return lock.tryLock(waitMillis, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	public void unlock() {
		lock.unlock();
	}

	public static void clear() {
		LOCKS.clear();
	}
}
