/*
 * Callback interface whose one method is handed a response string.
 */
package com.elnodex.minitoy.sockets.interfaces;

public interface ISocketResponse{
	void onSocketResponse(String response);
}
