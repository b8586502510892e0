/*
 * Static helpers that build new arrays by reflection when adding, removing or retyping elements,
 * plus conversions to int and String arrays, index searches and byte slicing. Add and remove
 * return the input array itself when nothing changes, and otherwise a copy one element longer or
 * shorter.
 */
package dortator.commons.util;

import java.lang.reflect.Array;

public class ArrayUtils {

	/**
	 * Skips values already present by equals; the new array's type is oldArray's, or value's class
	 * when oldArray is null.
	 */
	static public <T> T[] addElement(T[] oldArray, T value) {
		return addElement(null, oldArray, value, true);
	}

	@SuppressWarnings("unchecked")
	static public <T> T[] addElement(Class<T> elementClass, T[] oldArray, T value, boolean nonDupable) {
		// A null oldArray counts as empty, so adding to null yields a one-element array.
		int n = (oldArray == null ? 0 : Array.getLength(oldArray));
		if (nonDupable) {
			for (int i = 0; i < n; i++) {
				T existing = (T) Array.get(oldArray, i);
				if (existing == value || existing != null && existing.equals(value)) {
					return oldArray;
				}
			}
		}
		// With no elementClass the type is oldArray's component type, or value's runtime class when
		// oldArray is null; a null value then makes getClass throw.
		T[] newArray = (T[]) Array.newInstance(elementClass == null ? (oldArray != null ? oldArray.getClass().getComponentType() : value.getClass()) : elementClass,
				n + 1);
		if (n > 0) {
			System.arraycopy(oldArray, 0, newArray, 0, n);
		}
		Array.set(newArray, n, value);
		return newArray;
	}

	static public <T> T[] removeElement(T[] oldArray, T value) {
		return removeElement(null, oldArray, value);
	}

	@SuppressWarnings("unchecked")
	static public <T> T[] removeElement(Class<T> elementClass, T[] oldArray, T value) {
		int n = (oldArray == null ? 0 : Array.getLength(oldArray));
		for (int i = 0; i < n; i++) {
			if (Array.get(oldArray, i) == value) {
				// Matching is by identity only, and just the first hit is dropped: for [a, b, c],
				// removing b at i = 1 copies a, then copies c into slot 1, giving [a, c].
				Object newArray = Array.newInstance(
						elementClass == null ? oldArray.getClass().getComponentType() : elementClass, n - 1);
				System.arraycopy(oldArray, 0, newArray, 0, i);
				System.arraycopy(oldArray, i + 1, newArray, i, n - 1 - i);
				return (T[]) newArray;
			}
		}
		return oldArray;
	}

	@SuppressWarnings("unchecked")
	static public <T>T[] toTypeArray(Object[] array, Class<T> clazz) {
		Object[] newArray = null;
		if (array != null) {
			// Each element must fit clazz, or arraycopy throws ArrayStoreException.
			newArray = (T[]) Array.newInstance(clazz, array.length);
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		return (T[]) newArray;
	}

	static public int[] toIntArray(Object obj, char splitChar) {
		int[] array = null;
		if (obj == null || obj instanceof int[]) {
			array = (int[]) obj;
		} else {
			if (splitChar != 0 && obj instanceof String) {
				// The backslash makes the split character literal in the regex, so '|' or '.'
				// split as plain characters, and "4|5|x" becomes three parts.
				obj = ((String) obj).split("\\" + splitChar);
			}
			if (!obj.getClass().isArray()) {
				throw new IllegalArgumentException();
			}
			final int n = Array.getLength(obj);
			array = new int[n];
			for (int i = 0; i < array.length; i++) {
				// Each element goes through StrUtils.obj2int with 0 as its default.
				array[i] = StrUtils.obj2int(Array.get(obj, i), 0);
			}
		}
		return array;
	}

	static public String[] toString(Object[] array) {
		String[] s = null;
		if (array == null || array instanceof String[]) {
			// A String[] input is returned as it is, not copied.
			s = (String[]) array;
		} else {
			s = new String[array.length];
			for (int i = 0; i < array.length; i++) {
				s[i] = array[i] == null ? null : array[i].toString();
			}
		}
		return s;
	}

	static public final int indexOf(Object[] array, Object value) {
		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				if (value == array[i] || value != null && value.equals(array[i])) {
					return i;
				}
			}
		}
		return -1;
	}

	static public final int indexOf(int[] array, int value) {
		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				if (value == array[i]) {
					return i;
				}
			}
		}
		return -1;
	}

	static public byte[] subBytes(byte[] array, int from, int length) {
		// The length is clipped to the bytes left after from: a 10-byte array with from 7 and
		// length 5 yields 3 bytes.
		byte[] newArray = new byte[length > array.length - from ? array.length - from : length];
		System.arraycopy(array, from, newArray, 0, newArray.length);
		return newArray;
	}

}
