/*
 * Declares an empty utility class with no fields or methods.
 */
package dortator.adr.util;

public class StorageUtils {
}
