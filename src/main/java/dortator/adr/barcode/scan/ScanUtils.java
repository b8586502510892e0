/*
 * Returns three quarters of a size using integer division, for example 480 gives 360.
 */
package dortator.adr.barcode.scan;

public class ScanUtils {
	 public static final int findPreviewBarSize(int size){
		 return size *6/8;
	 }
}
