/*
 * Gathers device identifiers and runs shell commands. getSelfDeviceMD5 joins the Wi-Fi MAC from
 * the application's WifiManager with the ANDROID_ID setting, hashes the result with Md5Utils and
 * keeps part of the hex. exeCommandInfo and execCommand both run a command through Runtime.exec
 * and collect its standard output. The first keeps the output verbatim and wraps failures in
 * RuntimeException, while the second joins lines with spaces and returns "" on failure.
 */
package com.elnodex.minitoy.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.elnodex.minitoy.activities.BaseApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class SysytemInfo {
	
	
	public static String getSelfDeviceMD5(){
		String wlanMac = getWlanMac();
		// String concatenation turns a null MAC or id into the text "null" before hashing;
		// substring(8, 24) keeps hex characters 8 to 23 of the 32-character digest.
		return Md5Utils.encode(wlanMac+getAndroidId()).substring(8, 24);
	}
	
	public static String getWlanMac(){
		WifiManager wifi = (WifiManager) BaseApplication.getApplication().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo mWifiInfo = wifi.getConnectionInfo();
		return mWifiInfo.getMacAddress();
	}
	
	public static String getAndroidId(){
		return Settings.Secure.getString(BaseApplication.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}
	
	public static String exeCommandInfo(String command){
		Process process;
		try {
			process = Runtime.getRuntime().exec(command);
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			int read ;
			char[] buffers = new char[1024];
			StringBuffer sb = new StringBuffer();
			// The loop ends when read reports end of stream, and the whole output is drained
			// before waitFor is called.
			while((read = reader.read(buffers))>0){
				sb.append(buffers,0,read);
			}
			reader.close();
			// The exit code is not examined, so whatever was printed is returned.
			process.waitFor();
			return sb.toString();
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		
	}
	
	/**
	 * Output is read to the end before waiting for the process to exit, so a full pipe cannot
	 * stall it. Each line is followed by one space, and "" is returned on error or interrupt.
	 */
	public static String execCommand(String command){
		Process process = null;
		BufferedReader reader = null;
		try {
			process = Runtime.getRuntime().exec(command);
			reader = 
					new BufferedReader(new InputStreamReader(process.getInputStream()));
			// get command output
			String line = "";  
			StringBuffer buffer = new StringBuffer();
			while(null != (line = reader.readLine())){
				buffer.append(line+" ");
			}
			// A non-zero exit is only printed to stderr, and the collected output is still
			// returned.
			int exit = process.waitFor();
			if( exit !=0 ){
				System.err.println("exit value = " + process.exitValue());  
			}
			System.out.println(buffer.toString());  
			return buffer.toString();
		}catch(InterruptedException e){
			System.err.println(e);
		}catch(IOException e){
			e.printStackTrace();
		}finally {
			try {
				// Runs on every path, including after a normal exit; if exec threw, process is
				// null and the resulting exception is swallowed here.
				process.destroy();
			} catch (Exception e2) {
			}
		}
		
		return "";
	}
}
