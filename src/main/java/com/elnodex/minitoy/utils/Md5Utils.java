/*
 * Returns the MD5 digest of a string in its default-charset bytes as lowercase hex, or "" if the
 * algorithm is unavailable.
 */
package com.elnodex.minitoy.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {
	
	public static String encode(String msg){
		try {
			MessageDigest m = MessageDigest.getInstance("md5");
			byte[] dataByte = m.digest(msg.getBytes());
			StringBuilder sb = new StringBuilder();
			for(byte b:dataByte){
				// Masking turns a signed byte such as -1 into 255 ("ff"), and one-digit values get
				// a leading zero (10 becomes "0a"), so each byte adds exactly two characters.
				int c = b & 255;
				String s= Integer.toHexString(c);
				if (s.length()==1) {
					sb.append("0"+s);
				}else {
					sb.append(s);
				}
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			 e.printStackTrace();
		}
		return "";
		
	}
}
