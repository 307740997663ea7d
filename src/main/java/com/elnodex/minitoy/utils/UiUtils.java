/*
 * Small string and dialog helpers: case swapping, splitting fractional minutes into printable
 * parts, dismissing a dialog only while it is showing, and stripping whitespace. The case and
 * blank helpers return "" for null.
 */
package com.elnodex.minitoy.utils;

import android.app.Dialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UiUtils {
	
	public static String exChangeLow2Upper(String dest){
		StringBuffer buffer = new StringBuffer();
		if(dest!=null){
			// Each char is mapped on its own, so multi-character or locale-specific case mappings
			// are not applied.
			for (int i = 0; i < dest.length(); i++) {
				char c = dest.charAt(i);
				if(Character.isLowerCase(c)){
					buffer.append(Character.toUpperCase(c));
				}else{
					buffer.append(c);
				}
			}
		}
		return buffer.toString();
	}
	
	public static String exChangeUpper2Low(String dest){
		StringBuffer buffer = new StringBuffer();
		if(dest!=null){
			for (int i = 0; i < dest.length(); i++) {
				char c = dest.charAt(i);
				if(Character.isUpperCase(c)){
					buffer.append(Character.toLowerCase(c));
				}else{
					buffer.append(c);
				}
			}
		}
		return buffer.toString();
	}
	
	public static String getPrintTimeMinPart(float f){
		// The cast truncates toward zero, so 2.75 gives "2" and -1.5 gives "-1".
		return String.valueOf((int)(f));
	}
	
	public static String getPrintTimeSecPart(float f){
		// The fraction times 60 is truncated: 2.75 gives 45, 2.999 gives 59, and -1.5 gives -30.
		return String.valueOf((int)((f-(int)f)*60));
	}
	
	public static void dimissSingalDialog(Dialog dialog){
		if(dialog!=null){
			if(dialog.isShowing()){
				dialog.dismiss();
			}
		}
	}
	
	public static String replaceBlank(String str) {  
        String dest = "";  
        if (str!=null) {  
            // \s* also matches empty runs, which replaceAll treats as harmless, and the \t, \r and
            // \n alternatives are already covered by \s.
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");  
            Matcher m = p.matcher(str);  
            dest = m.replaceAll("");  
        }  
        return dest;  
    } 
	
}
