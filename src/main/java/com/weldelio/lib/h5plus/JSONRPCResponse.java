/*
 * Answers one call: a result text, or an error code and message.
 */
package com.weldelio.lib.h5plus;

public interface JSONRPCResponse {
	public void success(String response);
	
	public void error(int code, String message);
}
