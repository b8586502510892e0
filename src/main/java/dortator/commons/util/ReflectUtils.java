package dortator.commons.util;

import java.lang.reflect.Method;

/**
 * 反射类的集合
 */
public class ReflectUtils {
	/**
	 * 对对象的一个方法进行反射，并返回这个方法对象任意类型
	 * @param o				要调用的对象
	 * @param name			提供要反射的方法名
	 * @param parameterTypes		提供参数的类型
	 * @param args			方法参数值
	 */
	public static Object invoke(Object o, String name,
			Class[] parameterTypes, Object[] args) throws NoSuchMethodException {
		// Finds public methods only, inherited ones included. Any failure of the call is rethrown
		// via ExceptionUtils.toRuntimeException.
		Method m = o.getClass().getMethod(name, parameterTypes);
		try {
			return m.invoke(o, args);
		} catch (Throwable ex) {
			throw ExceptionUtils.toRuntimeException(ex);
		}
	}
}
