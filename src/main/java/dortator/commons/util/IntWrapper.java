/*
 * Mutable int holder; callers read and change the public value field directly.
 */
package dortator.commons.util;

/**
 * 内置int对象
 */
public class IntWrapper {
	public int value;
	
	public IntWrapper(int value){
		this.value = value;
	}
	public IntWrapper(){
	}
	@Override
	public String toString(){
		return Integer.toString(value);
	}
}
