/*
 * Holds one outgoing payload with a process-wide sequential id; pack either keeps the given bytes
 * as they are or encodes a string plus a trailing newline in the default charset.
 */
package com.elnodex.minitoy.sockets;

import com.elnodex.minitoy.utils.AtomicIntegerUtil;

public class Packet {
	private int id;
	private byte[] data;
	
	public Packet(){
		id = AtomicIntegerUtil.getIncrementID();
	}
	
	public int getId() {
		return id;
	}
	
	public void pack(String msg) {
		data = new StringBuffer().append(msg).append('\n').toString().getBytes();
	}
	
	public void pack(byte[] dataBytes) {
		data = dataBytes;
	}

	public byte[] getPacket() {
		return data;
	}

}
