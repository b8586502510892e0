/*
 * Declares an empty class marked deprecated, with no fields or methods.
 */
package dortator.adr.util;

@Deprecated
public class AdrDiagUtils {
}
