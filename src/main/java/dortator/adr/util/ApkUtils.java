/*
 * Compares dotted version strings segment by segment, zero-padding each pair of segments so that
 * digit segments order numerically.
 */
package dortator.adr.util;

import dortator.commons.util.StrUtils;

public class ApkUtils {
	/**
	 * Null counts as empty. E.g. '1.10' vs '1.9' compares '10' with '09', so the result is
	 * positive; when all shared segments are equal, the longer list is greater, so '1.2' <
	 * '1.2.0'.
	 */
	public static int versionCmp(String v1, String v2){
		if(v1==null) v1="";
		if(v2==null) v2="";
		if(!v1.equals(v2)){
			String[] parts1=v1.length()==0 ? new String[0] : v1.split("\\.");
			String[] parts2=v2.length()==0 ? new String[0] : v2.split("\\.");

			int n=parts1.length<parts2.length ? parts1.length : parts2.length;
			for(int i=0; i<n; i++){
				String s1=parts1[i], s2=parts2[i];
				int len1=s1.length(), len2=s2.length();
				if(len1<len2){
					s1=StrUtils.newString('0', len2-len1)+s1;
				}else if(len1>len2){
					s2=StrUtils.newString('0', len1-len2)+s2;
				}
				
				int cmp=s1.compareTo(s2);
				if(cmp!=0) return cmp;
			}
			
			return parts1.length-parts2.length;
		}else{
			return 0;
		}
	}	
}
