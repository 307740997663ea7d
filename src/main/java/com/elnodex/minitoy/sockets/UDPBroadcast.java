package com.elnodex.minitoy.sockets;

import android.app.Activity;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class UDPBroadcast {
	// The system property points the search at one address, such as a printer on this machine.
	private String destAddress = System.getProperty("minitoy.broadcast.address", "255.255.255.255");
	private int destPort = 9999;
	private int localPort  = 9999;
	private int ttlTime = 4;
	private String sendCommand = "M1004";
	private String DEVICE_NAME = "MiniToy";
	private MulticastSocket ms ;
	private Thread rec;
	private OnGetMiniToyAddressListener mListener;
	private boolean isContinueRec = true;
	private Activity mActivity;
	private InetAddress address ;
	private boolean flagCanNext = true;
	private int count = COUNT_NUM;
	private static int COUNT_NUM  = 1000;
	
	public UDPBroadcast(Activity activity){
		this.mActivity = activity;
	}
	
	public interface OnGetMiniToyAddressListener{
		public void onGetAddress(String info,String address);
	}
	
	/**
	 * Receiver loop. Replies longer than 64 bytes are cut to fit the buffer.
	 */
	private class Rec implements Runnable{

		@Override
		public void run() {
			MulticastSocket socket = null;
			try {
				ms = socket = new MulticastSocket(localPort);
				// stopSearch may have run before the socket existed; then this receiver closes it.
				if (rec != Thread.currentThread()) ms.close();
				byte[] buf = new byte[64];
				final DatagramPacket dj = new DatagramPacket(buf, 64);
				while(isContinueRec){
					ms.receive(dj);
					 address = dj.getAddress();
					final String receive = new String(buf,0,dj.getLength());
					// Only replies containing "MiniToy" reach the listener, with BEGUDP/ENDUDP
					// markers and the address's leading slash removed.
					if(receive.contains(DEVICE_NAME)){
						flagCanNext =false;
						// stopSearch may clear the fields before the UI thread runs this.
						final InetAddress from = address;
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (mListener != null) {
									mListener.onGetAddress(receive.trim().replace("BEGUDP", "").replace("ENDUDP",""),from.toString().replace("/", ""));
								}
								flagCanNext = true;
							}
						});
					}
					// wait up to COUNT_NUM ms for the UI thread to handle the reply
					count = COUNT_NUM;
					// Each pass sleeps 1 ms. After COUNT_NUM passes, about a second, the flag is
					// forced true and receiving resumes.
					while(!flagCanNext){
						if(count>0){
							Thread.sleep(1);
						}else{
							flagCanNext = true;
						}
						count--;
						
					}
				}
			} catch (IOException e) {
				flagCanNext = true;
				e.printStackTrace();
			} catch (InterruptedException e) {
				flagCanNext = true;
				e.printStackTrace();
			}
			// A stop that interrupts the reply wait may find ms already cleared, so the receiver
			// closes its own socket; a newer receiver's socket is left alone.
			if (socket != null) socket.close();
			if (ms == socket) ms = null;
		}
		
	}
	
	
	/**
	 * Makes and starts a receiver thread when there is none or the last one ended, then sends one
	 * broadcast. Results arrive on the UI thread.
	 */
	public void searchMiniToy(OnGetMiniToyAddressListener l){
		// Set before the receiver starts, or one started after stopSearch could see false and end.
		isContinueRec = true;
		if(rec==null || !rec.isAlive()){
			rec = new Thread(new Rec());
			rec.start();
		}
		mListener = l;
		sendTheBoradcast();
	}
	
	/**
	 * Closing ms is what ends a blocked receive(), because interrupt alone does not. The resulting
	 * IOException exits the loop.
	 */
	public void stopSearch(){
		isContinueRec = false;
		try {
			if(rec!=null){
				if(rec.isAlive()){
					rec.interrupt();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			rec = null;
		}
		if(ms!=null){
			ms.close();
			ms = null;
		}
		mListener = null;
		address = null;
	}
	
	/**
	 * Runs on its own thread because Android forbids network I/O on the main thread. Each call
	 * opens and closes its own socket.
	 */
	public void sendTheBoradcast() {
		Thread sendBoardInfo = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try (MulticastSocket ms = new MulticastSocket()) {
					ms.setTimeToLive(ttlTime);
					byte[] buf = sendCommand.getBytes();
					InetAddress address = InetAddress.getByName(destAddress);
					DatagramPacket dp = new DatagramPacket(buf, buf.length,address,destPort);
					ms.send(dp);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		sendBoardInfo.start();
	}
}
