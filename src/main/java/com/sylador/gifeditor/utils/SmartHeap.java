/*
 * Size-bounded cache of ObjectContainers in which list order decides eviction. Entries are
 * appended by put, or by get when it has to create the object. Trimming walks from the front,
 * recycling containers until the summed sizes fit, and keeps any container that refuses recycling.
 */
package com.sylador.gifeditor.utils;

import java.util.ArrayList;
import java.util.Iterator;

public class SmartHeap {
	private ArrayList<ObjectContainer<?>> list = new ArrayList<ObjectContainer<?>>();
	/**
	 * Stays 0 until setMaxSize, so a put before then trims everything recyclable.
	 */
	private long maxSize = 0;

	/**
	 * Matches by equals through indexOf. A hit returns without reordering; an emptied entry is
	 * removed, recreated and appended.
	 */
	public Object get(ObjectContainer<?> key) {
		int pos = list.indexOf(key);
		if (pos != -1) {
			key = list.get(pos);
			Object c = key.getContainedObject();
			if (c != null) {
				return c;
			} else {
				list.remove(pos);
			}
		} 
		Object contained = key.createOrGetContainedObject();
		if (contained == null) {
			return null;
		} else {
			list.add(key);
			trimToSize(getMaxSize());
			return contained;
		}
	}

	public boolean put(ObjectContainer<?> value) {
		list.add(value);
		if (getCurrentSize() > maxSize) {
			trimToSize(getMaxSize());
			return true;
		} else {
			return false;
		}
	}

	public void remove(ObjectContainer<?> key) {
		list.remove(key);
	}

	public long getCurrentSize() {
		long result = 0;
		for (ObjectContainer<?> o : list) {
			result += o.getContainedObjectSize();
		}
		return result;
	}

	public long getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(long maxSize) {
		this.maxSize = maxSize;
	}

	/**
	 * Sizes 10, 20, 30 with limit 35: sum 60, recycling the first gives 50, the second 30, then
	 * trimming stops.
	 */
	public void trimToSize(long maxSizeBytes) {
		long sum = getCurrentSize();
		if (sum > maxSizeBytes) {
			Iterator<ObjectContainer<?>> i = list.iterator();
			while (i.hasNext() && sum > maxSizeBytes) {
				ObjectContainer<?> oc = i.next();
				long available_size = oc.getContainedObjectSize();
				if (oc.recycleContainedObject()) {
					i.remove();
					sum -= available_size;
				}
			}
		}
	}
	
	public void trimAllPossible() {
		Iterator<ObjectContainer<?>> i = list.iterator();
		while (i.hasNext()) {
			ObjectContainer<?> oc = i.next();
			if (oc.recycleContainedObject()) {
				i.remove();
			}
		}
	}

	public interface ObjectContainer<T> {
		T getContainedObject();

		T createOrGetContainedObject();

		long getContainedObjectSize();

		boolean recycleContainedObject();
	}
}
