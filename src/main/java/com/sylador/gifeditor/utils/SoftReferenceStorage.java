package com.sylador.gifeditor.utils;

import java.lang.ref.SoftReference;
import java.util.HashMap;

//Caching storage of objects by key, held through SoftReference.
//When an object is requested for a key, it is looked up in the hash map;
//if it is missing or was already cleared by the GC, it is created
//with createValueForKey and stored again.
public abstract class SoftReferenceStorage<K, V> {
	@SuppressWarnings("WeakerAccess")
	protected abstract V createValueForKey(K key);
	/**
	 * The map is static: every subclass and instance shares it, so equal keys share one cached
	 * value.
	 */
	private static HashMap<Object,SoftReference<Object>> objectsHash = new HashMap<Object, SoftReference<Object>>();

	@SuppressWarnings("unchecked")
	public V get(K key) {
		Object res = null;
		if (objectsHash.containsKey(key)) {
			SoftReference<Object> locSR = objectsHash.get(key);
			res = locSR.get();
			// The GC cleared the referent, so a fresh value is created and stored under the same
			// key.
			if (res == null) {
				objectsHash.put(key, new SoftReference<Object>(createValueForKey(key)));
				res = objectsHash.get(key).get();
			}
		} else {
			objectsHash.put(key, new SoftReference<Object>(createValueForKey(key)));
			res = objectsHash.get(key).get();
		}	
		return (V)res;		
	}
}
