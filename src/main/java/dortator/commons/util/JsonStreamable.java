package dortator.commons.util;

/**
 * JSON.encode后所自己定义的输出格式
 *          
 * @see JSON
 */
public interface JsonStreamable {
	/**
	 * JSON.encode writes the returned value in place of this object.
	 */
	Object toJson();
}
