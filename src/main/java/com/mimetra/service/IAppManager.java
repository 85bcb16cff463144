/*
 * Operations an app manager offers for messaging, running state and server connection changes.
 */
package com.mimetra.service;

public interface IAppManager {
	// 发送信息给appmanager
	public void sendMessage(String message);

	// 接收到信息
	void messageReceived(String message);

	// appmanager取得运行状态
	public boolean getIsRunning();

	// 开始连接服务器
	void NetworkConnecting();

	// 连接服务器
	void NetworkConnect();

	// 断开服务器
	void NetworkDisConnect();
}
