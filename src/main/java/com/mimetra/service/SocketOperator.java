/*
 * Keeps one TCP connection to a configured server: it connects, sends the login command until
 * logged in and then heartbeats, hands received text to the app manager, and sends queued outgoing
 * messages. connectServer only stores the target; each socketTimer call starts a thread that
 * either connects through getSocket or sends a heartbeat. A successful connect starts a receiver
 * thread, and any read or write failure clears the shared baseinfo connect and login flags and
 * closes the socket. sendMessage puts text in a queue that one sender thread drains, only while
 * logged in.
 */
package com.mimetra.service;

import com.mimetra.common.Utilities;
import com.mimetra.common.baseinfo;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SocketOperator implements ISocketOperator {
	private int connectPort = 0;
	// 服务器地址
	private String connectIP = "";
	private Socket connectSocket = null;
	private String LoginMsg = "";
	private final int BUFFER_SIZE = 1024;// 缓冲区的大小
	private DataInputStream socketIn;

	/**
	 * Set to 1 while getSocket is connecting, so overlapping timer calls return at once instead of
	 * opening a second socket.
	 */
	private volatile int startconnect = 0;
	private IAppManager appManager;

	/**
	 * Outgoing messages wait here until the sender thread writes them, oldest first; issend is 1
	 * while that thread is alive.
	 */
	private Queue<String> storage = new ConcurrentLinkedQueue<String>();
	private int issend = 0;

	/**
	 * Time of the last successful write. A logged-in heartbeat is skipped within 500 ms of it.
	 */
	private long sendTime = System.currentTimeMillis();
	
	
	public SocketOperator(IAppManager appManager){
		this.appManager = appManager;
	}

	@Override
	public void connectServer(String ip, int port, String logincmd) {
		connectIP = ip;
		connectPort = port;
		LoginMsg = logincmd;
		// Clearing both flags makes the next socketTimer call connect instead of sending a
		// heartbeat.
		baseinfo.network_login = false;
		baseinfo.network_connect = false;
	}

	@Override
	public void socketTimer() {
		// Each call runs one pass in a new thread, so a 30 s connect timeout never blocks the
		// caller.
		Thread thread = new Thread() {
			@Override
			public void run() {
				/** Socket连接服务器 **/
				if (baseinfo.network_connect) {
					if (baseinfo.networkdebug == 1) {
						baseinfo.log("定时器--心跳", "network");
					}
					sendHeartbeat();

				} else {
					if (baseinfo.networkdebug == 1) {
						baseinfo.log("定时器--连接", "network");
					}
					getSocket(connectIP, connectPort);
				}
			}
		};
		thread.setName("启动Socket");
		thread.start();
	}


	private Socket getSocket(String ip, int portNo) {
		Socket socket = null;
		// Skips this call while another connect attempt is running. The flag is tested and set in
		// one step, and cleared on every exit path below.
		synchronized (this) {
			if (startconnect == 1) {
				return socket;
			}
			startconnect = 1;
		}

		InetAddress addr = Utilities.getIpAddress(ip);
		if (addr == null) {
			// The flag is cleared here too, or every later connect attempt would be skipped.
			startconnect = 0;
			return socket;
		}
		appManager.NetworkConnecting();
		baseinfo.network_connect = false;
		baseinfo.network_login = false;
		// Any previous socket is closed first; stopConnect also reports a disconnect to the app
		// manager.
		if (connectSocket != null) {
			stopConnect();
		}

		try {
			Socket newSocket = new Socket();
			SocketAddress socketAddress = new InetSocketAddress(addr, portNo);
			// 超时时间30S,
			newSocket.connect(socketAddress, 30000);
			connectSocket = newSocket;
			baseinfo.network_connect = true;
			Thread.sleep(1000);
			// The pauses let the receiver start before the first write. The sendHeartbeat call
			// sends LoginMsg while network_login is still false.
			receiveMessage();
			Thread.sleep(1000 * 1);
			sendHeartbeat();
			appManager.NetworkConnect();
			
			if (baseinfo.networkdebug == 1) {
				baseinfo.PlaySound(2);
			}

		} catch (IOException e) {
			ConnectFailBroadcast();
			if (baseinfo.networkdebug == 1) {
				baseinfo.log("连接接服务器失败1." + e.getMessage(), "network");
			}

		} catch (InterruptedException e) {
			ConnectFailBroadcast();
			if (baseinfo.networkdebug == 1) {
				baseinfo.log("连接接服务器失败2." + e.getMessage(), "network");
			}

		} catch (Exception e) {
			ConnectFailBroadcast();
			if (baseinfo.networkdebug == 1) {
				baseinfo.log("连接接服务器失败3." + e.getMessage(), "network");
			}
		}
		startconnect = 0;
		socket = connectSocket;
		return socket;
	}

	private void receiveMessage() {
		try {
			// A read that gets no data for 120000 ms throws an IOException, which ends the
			// receiver and drops the connection, so the server must send something within two
			// minutes.
			connectSocket.setSoTimeout(1000 * 60 * 2);
			socketIn = new DataInputStream(connectSocket.getInputStream());
			Thread thread = new Thread() {
				@Override
				public void run() {
					String inputLine;
					while (true) {
						try {
							byte[] buffer;
							while (true) {
								buffer = new byte[BUFFER_SIZE];
								// Each read returns up to 1024 bytes of whatever has arrived, so
								// one server message may be split across calls to messageReceived,
								// or several may arrive in one.
								int recbyte = socketIn.read(buffer);
								if (recbyte == -1) {
									if (baseinfo.networkdebug == 1) {
										baseinfo.log("接收数据中断，无信息", "network");
									}
									break;
								}
								inputLine = Utilities.byteTOString(buffer, recbyte);
								if (baseinfo.networkdebug == 1) {
									baseinfo.log("接收信息(" + recbyte + "):" + inputLine.replace("\r\n", ""), "network");
								}
								appManager.messageReceived(inputLine);
							}
						} catch (IOException e) {
							if (baseinfo.networkdebug == 1) {
								baseinfo.log("接收信息失败,退出:" + e.getMessage(), "network");
							}
						} catch (Exception e) {
							if (baseinfo.networkdebug == 1) {
								baseinfo.log("接收信息失败:" + e.getMessage(), "network");
							}
							// 非IO错误时继续接收
							continue;
						}
						// Reached when the peer closes the stream (read returns -1) or a read
						// throws an IOException; other exceptions go back to reading.
						ConnectFailBroadcast();
						stopConnect();
						return;
					}
				}
			};
			thread.setName("Socket接收数据");
			thread.start();

		} catch (IOException e) {
			ConnectFailBroadcast();
			stopConnect();
			if (baseinfo.networkdebug == 1) {
				baseinfo.log("启动接收线程失败:" + e.getMessage(), "network");
			}

		}
	}

	private void ConnectFailBroadcast() {
		baseinfo.network_connect = false;
		baseinfo.network_login = false;
		appManager.NetworkDisConnect();
	}

	@Override
	public void stopConnect() {
		if (connectSocket != null) {
			try {
				// Each step runs only while a socket exists; when called after
				// ConnectFailBroadcast, the app manager hears of the disconnect twice.
				connectSocket.shutdownInput();
				connectSocket.shutdownOutput();
				connectSocket.getInputStream().close();
				connectSocket.getOutputStream().close();
				connectSocket.close();
				connectSocket = null;
			} catch (Exception e) {
				if (baseinfo.networkdebug == 1) {
					baseinfo.log("程序错误:关闭连接失败:" + e.getMessage(), "network");
				}
			}
		

		if (baseinfo.networkdebug == 1) {
			baseinfo.PlaySound(5);
		}
		appManager.NetworkDisConnect();
	  }
	}

	@Override
	public void sendMessage(String message) {
		// Queued first, so a sender thread already running (issend == 1) picks it up. The flag is
		// set here, before the thread starts, so a second message starts no second sender.
		synchronized (this) {
			storage.offer(message);
			if (issend == 1) {
				return;
			}
			issend = 1;
		}

		Thread thread = new Thread() {
			@Override
			public void run() {
				sendMessage0();
			}
		};
		thread.setName("socket发送数据");
		thread.start();
	}

	private void sendMessage0() {
		while (true) {
			// 队列为空时清除标志后退出,与sendMessage的入队同步
			synchronized (this) {
				if (storage.size() == 0) {
					issend = 0;
					return;
				}
			}
			int threadtime = 1000;
			// While not logged in, the message stays queued and the login command is re-sent every
			// 10 s until the login flag is set.
			if (baseinfo.network_login) {
				String message = storage.peek();
				try {
					// A new auto-flushing writer is made for each write; println ends the text
					// with the platform line separator.
					PrintWriter out = new PrintWriter(connectSocket.getOutputStream(), true);
					out.println(message);
					// PrintWriter不抛出写入错误,须由checkError取得
					if (out.checkError()) {
						throw new IOException("写入失败");
					}
					// Removed only after the write succeeds. On an IOException the message
					// stays at the head for the next pass.
					storage.poll();
					sendTime = System.currentTimeMillis();
					if (baseinfo.networkdebug == 1) {
						baseinfo.log("发送信息:" + message, "network");
					}
				} catch (IOException e) {
					if (baseinfo.networkdebug == 1) {
						baseinfo.log("向(" + connectIP + ":" + connectPort + "发送信息失败!" + e.getMessage(), "network");
					}
					ConnectFailBroadcast();
					stopConnect();
				}
			} else {
				sendHeartbeat();
				threadtime = 10000;
			}

			Utilities.sleep(threadtime);
		}
	}

	private void sendHeartbeat() {
		if (!baseinfo.network_connect) {
			return;
		}
		String message = "";
		if (baseinfo.network_login) {
			// 已经登录
			if ((System.currentTimeMillis() - sendTime) < 500) {
				return;
			}
			message = "action=heartbeat&^&";
		} else {
			message = LoginMsg;
		}
		try {
			PrintWriter out = new PrintWriter(connectSocket.getOutputStream(), true);
			out.println(message);
			// PrintWriter不抛出写入错误,须由checkError取得
			if (out.checkError()) {
				throw new IOException("写入失败");
			}
			sendTime = System.currentTimeMillis();

			if (baseinfo.networkdebug == 1) {
				baseinfo.log("发送信息:" + message, "network");
			}
		} catch (IOException e) {
			if (baseinfo.networkdebug == 1) {
				baseinfo.log("向(" + connectIP + ":" + connectPort + "发送信息失败!" + e.getMessage(), "network");
			}
			ConnectFailBroadcast();
			stopConnect();
		}
	}
	
	@Override
	public void exit(){
		stopConnect();
	}

	@Override
	public boolean getIsConnect() {
		// True from a successful connect until a failure or reset clears the shared flag.
		return (baseinfo.network_connect);
	}

	@Override
	public void networkStatus(boolean isconnect) {
		// Only a change to connected starts a connect attempt; false is ignored, and nothing
		// happens if already connected.
		if (isconnect) {
			// network is enable
			if (!baseinfo.network_connect) {
				socketTimer();
			}
		}
	}
}
