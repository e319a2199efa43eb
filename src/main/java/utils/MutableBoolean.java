/*
 * Wraps one boolean in an object, so code sharing the reference can read and change it.
 */
package utils;

class MutableBoolean {

	public boolean value = true;

	public MutableBoolean(boolean b) {
		value = b;
	}

}
