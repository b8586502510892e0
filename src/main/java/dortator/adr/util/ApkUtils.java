package dortator.adr.util;

import dortator.commons.util.StrUtils;

public class ApkUtils {
	public static int versionCmp(String v1, String v2){
		if(v1==null) v1="";
		if(v2==null) v2="";
		if(!v1.equals(v2)){
			String[] a1=v1.length()==0 ? new String[0] : v1.split("\\.");
			String[] a2=v2.length()==0 ? new String[0] : v2.split("\\.");

			int n=a1.length<a2.length ? a1.length : a2.length;
			for(int i=0; i<n; i++){
				String s1=a1[i], s2=a2[i];
				int len1=s1.length(), len2=s2.length();
				if(len1<len2){
					s1=StrUtils.newString('0', len2-len1)+s1;
				}else if(len1>len2){
					s2=StrUtils.newString('0', len1-len2)+s2;
				}
				
				int i1=s1.compareTo(s2);
				if(i1!=0) return i1;
			}
			
			return a1.length-a2.length;
		}else{
			return 0;
		}
	}	
}
