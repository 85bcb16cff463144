/*
 * Socket client operations: connect with a message, send, status, timer, stop and exit.
 */
package com.mimetra.service;

public interface ISocketOperator {
	public void connectServer(String address, int port, String message);

	public void sendMessage(String message);

	public boolean getIsConnect();

	public void socketTimer();

	public void networkStatus(boolean run);

	public void exit();

	public void stopConnect();
}
