/*
 * Keeps one process-wide TCP link to a printer and turns its text replies into print, SD card and
 * connection states. A Conn thread connects with retries, then starts a Send thread that writes
 * queued packets and a Rec thread that reads replies; close() resets the flags, closes the socket
 * and interrupts these threads. Each request installs a response listener and a one-second
 * countdown; every read refills the countdown, and recProcessDone stops it, otherwise the timer
 * reports TIMEOUT. Rec handles a reply either as command text collected until an end marker, or as
 * file data written into the cache directory between start and end markers, as chosen by the
 * current CommandInfo. Registered observers hear of link, SD card and Wi-Fi name changes, and a
 * second timer polls the Wi-Fi SSID to detect those changes.
 */
package com.elnodex.minitoy.sockets;

import android.content.Context;
import android.util.Log;

import com.elnodex.minitoy.bean.CommandInfo;
import com.elnodex.minitoy.control.LoadFilament;
import com.elnodex.minitoy.sockets.interfaces.ISocketResponse;
import com.elnodex.minitoy.utils.FileUtils;
import com.elnodex.minitoy.utils.NetworkUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * State fields are plain fields read and written by caller threads and by the Conn, Send, Rec and
 * timer threads; only the packet queue, its wake-up lock and the observer list are guarded.
 */
public class Client {

	/**
	 * Gets the single reply for the current request; close() and the device's disconnect marker
	 * clear it, setResponseListener and sendCommandInfo set it.
	 */
	public ISocketResponse resplistener; // 返回结果的接口

	/**
	 * Values of mSocketState: OPEN just before a Conn thread starts, START, SUCCESS, FAILED and
	 * WAIT during connect attempts, and CLOSE only from close(), which the worker loops check in
	 * order to exit.
	 */
	public final static int STATE_OPEN = 1;
	public final static int STATE_CLOSE = 2;
	public final static int STATE_CONNECT_START = 3;
	public final static int STATE_CONNECT_SUCCESS = 4;
	public final static int STATE_CONNECT_FAILED = 5;
	public final static int STATE_CONNECT_WAIT = 6;

	/**
	 * Values of mSdCardState taken from the SDCARD_* markers in Rec; SD_FAIL is only passed to
	 * observers.
	 */
	public final static int STATE_SD_OK = 10;
	public final static int STATE_SD_INIT_FAIL = 11;
	public final static int STATE_SD_REMOVE = 12;
	public final static int STATE_SD_FAIL = 13;

	public final static int STATE_PRINT_NO = 20;
	public final static int STATE_PRINT_YES = 21;

	/**
	 * Values of mThreePointsState, and the state passed to observers whenever the link drops.
	 */
	public final static int STATE_ON_LINE = 11;
	public final static int STATE_OFF_LINE = 22;

	public final static int STATE_PAUSE_NO = 22;
	public final static int STATE_PAUSE_YES = 23;

	/**
	 * Handed to the listener as the reply when the countdown runs out or Rec stops on a non-socket
	 * exception.
	 */
	public final static String STATE_TIME_OUT = "TIMEOUT";

	public final static int STATE_PRINT_DEF = 24;
	public final static int STATE_PRINT_USER = 25;
	
	public boolean mIsConnMiniToy; // 判断是否是连接上了MiniToy
	/**
	 * mPrintState phases that Rec sets from progress markers, but only while mIsPrinting is true.
	 */
	public final static int STATE_PRINT_HEATING = 30; // 加热中
	public final static int STATE_PRINT_LEVING = 31; // 调平中
	public final static int STATE_PRINT_PRINTING = 32; // 正常打印中
	public final static int STATE_PRINT_NONE = 33; // 没有打印
	public final static int STATE_OUT_CONTROL = 33;
	public final static int STATE_PRINT_UPLOADING = 34; // 上传中
	
	private Timer mCheckWifiTimer;

	/**
	 * Prefix and suffix that mark an SD card status message; the three full strings below are
	 * matched with contains().
	 */
	public final static String SDCARD_START = "BEGSDC";
	public final static String SDCARD_END = "ENDSDC";

	public final static String SDCARD_OK = "BEGSDCINSERTEDENDSDC";
	public final static String SDCARD_NONE = "BEGSDCREMOVEDENDSDC";
	public final static String SDCARD_INITFAIL = "BEGSDCINITFAILENDSDC";

	public int mLoadFilamentState = LoadFilament.STATE_LOAD_FILAMENT_NONE;
	public int mPrintState = STATE_PRINT_NONE; // 代表打印状态
	public int mSdCardState = STATE_SD_OK; // 代表sdcard状态
	public int mSocketState = STATE_CONNECT_START; // socket连接状态

	public int mThreePointsState = STATE_OFF_LINE;

	public String mPrintName = ""; // 代表正在打印的文件名，如果为空，代表不是打印状态
	public boolean mIsPrinting = false; // 为真代表正在打印
	public boolean mIsPauseing = false; // 代表打印的暂停状态与否
	public boolean mIsPrintUser = false;
	public boolean mIsOutCon = false; // 是否被设备端断开控制

	/**
	 * The disconnect marker closes the link only while this is true and mThreePointsState is
	 * ON_LINE; close() sets it back to true.
	 */
	public boolean mFlagLetIn = true;

	public boolean mIsPrepareing = false;

	private static Client mClient;
	private static Context mContext;
	private final String TAG = "LBHClient";
	private String mSelfDeviceName = "";
	private CommandInfo mCommandInfo;

	/**
	 * The context is kept in a static field and used for network queries and the cache directory.
	 */
	private Client(Context context) {
		mContext = context;
	}

	/**
	 * Creates the instance on first use; later calls return it and ignore their context argument.
	 */
	public static Client getInstance(Context context) {
		if (mClient == null) {
			mClient = new Client(context);
		}
		return mClient;
	}

	/**
	 * Rec and the timeout path read this object to choose command or file mode, and to get the
	 * markers and file name, so it has to be set before a request is sent.
	 */
	public void setCommandInfo(CommandInfo info) {
		mCommandInfo = info;
	}

	public CommandInfo getCommandInfo() {
		return mCommandInfo;
	}

	public void requestTheme(String macAdr) {

	}

	private String wifiConnectName = "";

	/**
	 * Queues the text as a packet without setting a listener or a countdown, and always returns
	 * null.
	 */
	public String requestCommand(String command) {

		Packet p = new Packet();
		p.pack(command);
		mClient.send(p);
		return null;
	}

	/**
	 * Endpoint for Conn; open(IP, PORT) only replaces these values, and reconn() must run to use
	 * them.
	 */
	private String IP = "192.168.0.100";
	private int PORT = 8888;
	private Socket socket = null;
	private OutputStream outStream = null;
	private InputStream inStream = null;
	private Thread conn = null;
	private Thread send = null;
	private Thread rec = null;

	/**
	 * Outgoing packets: send() adds and wakes Send through lock, Send polls until the queue is
	 * empty, cancel() removes by id, and close() clears it.
	 */
	private LinkedBlockingQueue<Packet> requestQueen = new LinkedBlockingQueue<Packet>();
	private final Object lock = new Object();

	private int timeoutCount = 150; // 每秒数减1 直到触发超时或者有结果
	public int setTimeoutCount = 150; // 设定的值 每隔一次后都恢复为这个值
	/**
	 * Set by recProcessDone once a reply is handled, so a tick that is already running skips the
	 * TIMEOUT branch.
	 */
	private boolean flagProcessDone = false;
	private boolean keepRunTimer = false; // 控制定时器是否一直处于运行中

	/**
	 * 设定超时后 多久后执行
	 * @param setTimeoutCount
	 * @param lis
	 */
	public void setResponseListener(int setTimeoutCount, ISocketResponse lis) {
		// Clearing the listener before resetting the counters means a timer tick in between finds
		// no listener and does nothing, instead of counting against the old request.
		resplistener = null;
		this.setTimeoutCount = setTimeoutCount;
		timeoutCount = setTimeoutCount;
		flagProcessDone = false;
		resplistener = lis;
		startTimeoutTask(); // 关于超时任务的开启地方
	}

	/**
	 * 发送命令
	 * 
	 * @param setTimeoutCount
	 * @param lis
	 * @return
	 */
	public int sendCommandInfo(int setTimeoutCount, ISocketResponse lis) {
		resplistener = null;
		this.setTimeoutCount = setTimeoutCount;
		// The count is in ticks: with 150, ticks at 0.5 s, 1.5 s and so on bring it to zero at
		// 149.5 s, and the tick at 150.5 s reports TIMEOUT.
		timeoutCount = setTimeoutCount;
		// 超时任务
		flagProcessDone = false;

		Packet p = new Packet();
		p.pack(mCommandInfo.getSendCommand());
		// The returned packet id can be passed to cancel() while Send has not yet taken the
		// packet.
		int sendPacketId = send(p);
		resplistener = lis;
		startTimeoutTask();

		return sendPacketId;
	}

	private RecTimeoutCountTask mTimeoutCountTask = null;
	private Timer mTimer = null;

	/**
	 * 开始检测超时
	 */
	public void startTimeoutTask() {
		keepRunTimer = true;
		if (mTimeoutCountTask == null) {
			mTimeoutCountTask = new RecTimeoutCountTask();
			if (mTimer == null) {
				mTimer = new Timer();
			}
			mTimer.schedule(mTimeoutCountTask, 500, 1000); // 0.5秒后执行任务，然后每隔1秒执行一次

		}
	}

	/**
	 * 暂停超时检测
	 */
	public void stopTimeoutTask() {
		keepRunTimer = false;
	}

	/**
	 * During a file transfer Rec passes timeoutCount just after refilling it from setTimeoutCount,
	 * so each chunk restarts the full countdown.
	 */
	public void resetTimeCount(int tmpTimeCount) {
		timeoutCount = tmpTimeCount;
		flagProcessDone = false;
		keepRunTimer = true;
		startTimeoutTask(); // 重新开启计时
	}

	/**
	 * A cancelled java.util.Timer cannot schedule again, so the timer and the task are both
	 * dropped and built again by the next startTimeoutTask.
	 */
	public void destroyTimeoutCountTask() {
		keepRunTimer = false;
		if (mTimeoutCountTask != null) {
			if (mTimer != null) {
				mTimer.cancel();
				mTimeoutCountTask = null;
				mTimer = null;
			}
		}
	}

	/**
	 * 超时计数定时器，计数到零时派发超时
	 */
	private class RecTimeoutCountTask extends TimerTask {

		/**
		 * Runs on the Timer thread once a second; at zero it deletes a partial download and
		 * reports TIMEOUT, then stops counting, so each request times out at most once.
		 */
		public void run() {
			// Read once, as another thread may clear the field between the check and the call.
			ISocketResponse listener = resplistener;
			if (keepRunTimer && listener != null) {
				if (!flagProcessDone) {
					if (timeoutCount > 0) {
						timeoutCount--;
					} else {
						deleteTheWrongFileWithException();
						listener.onSocketResponse(STATE_TIME_OUT);
						stopTimeoutTask();
					}
				}
			}
		}

	};

	/**
	 * For file transfers only, removes the cache file named by the CommandInfo so that Rec's
	 * exists() check does not later treat a partial download as finished. Any exception, a null
	 * CommandInfo included, is printed and ignored.
	 */
	private void deleteTheWrongFileWithException() {
		try {
			if (!mCommandInfo.isCommand()) {
				File dir = FileUtils.getCacheDir(mContext);
				File wrongFile = new File(dir, mCommandInfo.getFileName());
				if (wrongFile.exists()) {
					wrongFile.delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 向打印机发送消息
	 * 
	 * @param p
	 * @return
	 */
	public int send(Packet p) {
		// Callable from any thread; notifyAll under lock wakes a Send thread blocked in
		// lock.wait(). A packet queued while no link is up waits until a Send thread drains it or
		// close() clears it.
		requestQueen.add(p);
		synchronized (lock) {
			lock.notifyAll();
		}
		return p.getId();
	}

	/**
	 * The LinkedBlockingQueue iterator tolerates Send polling at the same time; a packet Send has
	 * already taken is not affected.
	 */
	public void cancel(int packetId) {
		Iterator<Packet> iterator = requestQueen.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().getId() == packetId) {
				iterator.remove();
			}
		}
	}

	/**
	 * 判断是否需要重联
	 * 
	 * @return
	 */
	public boolean isNeedConn() {
		// True when the state is not SUCCESS or either worker thread is missing or has ended, for
		// example after Rec stopped on a SocketException.
		return !(mSocketState == STATE_CONNECT_SUCCESS) || send == null
				|| !send.isAlive() || rec == null || !rec.isAlive();
	}

	/**
	 * 开始连接...
	 */
	public void open() {
		reconn();

	}

	/**
	 * 自定义传入IP，PORT
	 * 
	 * @param IP
	 * @param PORT
	 */
	public void open(final String IP, final int PORT) {
		this.IP = IP;
		this.PORT = PORT;
	}

	private long lastConnTime = 0;

	/**
	 * A call within 200 ms of the last accepted one returns at once, which merges the reconnects
	 * Send and Rec both start when the link drops. Being synchronized with close(), it never
	 * starts a Conn while a close is half done.
	 */
	public synchronized void reconn() {
		if (System.currentTimeMillis() - lastConnTime < 200) {
			return;
		}
		lastConnTime = System.currentTimeMillis();

		close();

		mSocketState = STATE_OPEN;
		conn = new Thread(new Conn());
		conn.start();
	}

	private OnSocketConnStateCallback mSdkConnstateListener;
	/**
	 * Same as reconn() but without the 200 ms guard; it also records the callback that Conn tells
	 * about success or final failure.
	 */
	public synchronized void connSdkSocket(OnSocketConnStateCallback connStateListener) {
		mSdkConnstateListener = connStateListener;
		close();

		mSocketState = STATE_OPEN;
		conn = new Thread(new Conn());
		conn.start();
	}

	/**
	 * Resets print flags and the listener and destroys the countdown timer; unless the state is
	 * already CLOSE it closes the socket and streams, interrupts the workers and reports OFF_LINE.
	 * The queue is cleared in both cases.
	 */
	public synchronized void close() {
		mPrintName = "";
		mIsPrinting = false;
		mIsPauseing = false;
		mIsPrintUser = false;
		mIsOutCon = false;
		mFlagLetIn = true;
		mIsPrepareing = false;

		mPrintState = STATE_PRINT_NONE;

		resplistener = null;
		destroyTimeoutCountTask();
		try {

			// The CLOSE guard makes a repeated close() skip the teardown and the observer notice.
			if (mSocketState != STATE_CLOSE) {
				try {
					if (null != socket) {
						// Closing the socket makes Rec's blocked read() throw a SocketException,
						// which ends that thread.
						socket.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					socket = null;

				}
				try {
					if (null != outStream) {
						outStream.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					outStream = null;

				}
				try {
					if (null != inStream) {
						inStream.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					inStream = null;

				}
				try {
					if (null != conn) {
						// The Conn thread closes between its own tries; only another thread's close
						// interrupts it, which ends its retries.
						if (conn.isAlive() && conn != Thread.currentThread()) {
							conn.interrupt();

						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					if (null != send) {
						if (send.isAlive()) {
							// The interrupt wakes Send from lock.wait() with an
							// InterruptedException.
							send.interrupt();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					send = null;
				}
				try {
					if (null != rec) {
						if (rec.isAlive()) {
							rec.interrupt();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					rec = null;
				}
				// Send, Rec and Conn all check for CLOSE, so from here they stop at their next
				// check.
				mSocketState = STATE_CLOSE;
				notifySocketConnStateChanged(STATE_OFF_LINE);
				mThreePointsState = STATE_OFF_LINE;
			}
			requestQueen.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Makes up to 10 attempts with a one-second connect timeout and a five-second pause after each
	 * failure, so while the network stays up a run that never connects gives up after about 60
	 * seconds.
	 */
	private class Conn implements Runnable {
		private int reconnTimes = 10; // 重试连接次数

		@Override
		public void run() {
			while (true) {
				if (mSocketState == STATE_CLOSE) {
					break;
				}

				if (reconnTimes <= 0) {
					break;
				}
				Log.v(TAG, "Conn: Start");
				try {
					try {
						/**
						 * 每次建立对象尝试连接，如果mSockState不等于4，继续重试
						 */
						mSocketState = STATE_CONNECT_START;
						// close() clears the socket field between attempts, so each retry builds a
						// new Socket.
						if (socket == null) {
							socket = new Socket();
						}

						Log.v(TAG, "Conn: 开始连接");
						socket.connect(new InetSocketAddress(IP, PORT), 1000); /* 1秒无结果，抛连接失败的异常 */
						

						mSocketState = STATE_CONNECT_SUCCESS;
					} catch (Exception e) {
						// 连接异常
						e.printStackTrace();
						mSocketState = STATE_CONNECT_FAILED; // 此次连接失败
						notifySocketConnStateChanged(STATE_OFF_LINE);
						// reconnTimes is decremented only after this try's wait, so 1 marks the last try.
						if (mSdkConnstateListener != null && reconnTimes <= 1) {
							mSdkConnstateListener.onResponse(STATE_OFF_LINE);
						}
						
						mThreePointsState = STATE_OFF_LINE;

					}
				
					// Send and Rec start only once the streams are stored, because each one exits
					// at once if it finds a null stream or a state other than SUCCESS.
					if (mSocketState == STATE_CONNECT_SUCCESS) {// 已经连接成功

						try {

							outStream = socket.getOutputStream();
							inStream = socket.getInputStream();
							Log.v(TAG, "Conn: 尝试打开流");

						} catch (IOException e) {
							e.printStackTrace();
							Log.v(TAG, "Conn: 打开流失败");
							notifySocketConnStateChanged(STATE_OFF_LINE);
							if (mSdkConnstateListener != null && reconnTimes <= 0) {
								mSdkConnstateListener.onResponse(STATE_OFF_LINE);
							}
							
							mThreePointsState = STATE_OFF_LINE;
							mSocketState = STATE_CONNECT_FAILED;
						}

						send = new Thread(new Send());
						rec = new Thread(new Rec());
						send.start();
						rec.start();
						notifySocketConnStateChanged(STATE_CONNECT_SUCCESS);
						if (mSdkConnstateListener != null) {
							mSdkConnstateListener.onResponse(STATE_CONNECT_SUCCESS);
						}
						
						
						// From here on Send and Rec own the link; this Conn thread ends.
						return;
					} else {
						// 连接没有成功，这里做判断，当前网络状态是否是可用的。。。
						// 如果是可用的，那就用sleep，做一个5秒等待，然后关流，重试连接
						// 如果是不可用的，就结束连接
						 mSocketState = STATE_CONNECT_WAIT; // 此次连接失败
						Log.v(TAG, "Conn: 连接非成功1");
						// With a network the attempt is retried after the pause; without one the
						// run ends at once and the SDK callback hears OFF_LINE whatever the
						// remaining count.
						if (NetworkUtil.isNetworkAvailable(mContext)) {
							Log.v(TAG, "Conn: 连接非成功+网络可用");
							try {
								Thread.sleep(5000);
							} catch (InterruptedException e) {
								notifySocketConnStateChanged(STATE_OFF_LINE);
								if (mSdkConnstateListener != null && reconnTimes <= 0) {
									mSdkConnstateListener.onResponse(STATE_OFF_LINE);
								}
								
								mThreePointsState = STATE_OFF_LINE;
								mSocketState = STATE_CONNECT_FAILED; // 此次连接失败
								e.printStackTrace();
								// close() was called by the user or by a new connection: this Conn ends.
								break;
							}
							// This Conn's own close() leaves the state as CLOSE. The next line must
							// restore CONNECT_START, or the loop would stop at its CLOSE check.
							close();
							mSocketState = STATE_CONNECT_START; // 此次连接失败
							// Only failed connects that reach this point use up an attempt.
							reconnTimes--;
						} else {
							Log.v(TAG, "Conn: 连接非成功+网络不可用");
							notifySocketConnStateChanged(STATE_OFF_LINE);
							if (mSdkConnstateListener != null) {
								mSdkConnstateListener.onResponse(STATE_OFF_LINE);
							}
							
							mThreePointsState = STATE_OFF_LINE;
							mSocketState = STATE_CONNECT_FAILED; // 此次连接失败

							break; // 跳出循环
						}
					}

				} catch (Exception e) {
					Log.v(TAG, "Conn: 连接非成功+最终异常退出！！");
					e.printStackTrace();
					notifySocketConnStateChanged(STATE_OFF_LINE);
					if (mSdkConnstateListener != null && reconnTimes <= 0) {
						mSdkConnstateListener.onResponse(STATE_OFF_LINE);
					}
					
					mSocketState = STATE_CONNECT_FAILED; // 此次连接失败
				}
				Log.v(TAG, "Conn: END");
			}
		}
	}

	/**
	 * Writes every queued packet, then sleeps on lock until send() or close() wakes it; it exits
	 * when the state is not SUCCESS or the output stream is gone.
	 */
	private class Send implements Runnable {
		@Override
		public void run() {
			Log.v(TAG, "Send: Start!");
			Packet p;
			try {
				while (true) {
					if (mSocketState == STATE_CLOSE) {
						break;
					}
					if (mSocketState != STATE_CONNECT_SUCCESS) {
						break;
					}
					if (outStream != null) {
						while (true) {
							p = requestQueen.poll(); // 不要检测requestQueen.size() > 0
														// 假如发送线程退出了
							// 仍然有内容在sendqueen里面
							if (p != null) {
								outStream.write(p.getPacket());
								outStream.flush();
							} else {
								break;
							}
						}

						Log.v(TAG, "Send: 发送完一轮了！！！");
						synchronized (lock) {
							// Sleeps until send() or close() wakes it, unless send() queued a packet
							// after the poll above. An interrupt from close() lands in the generic
							// catch below, which does not reconnect.
							if (requestQueen.isEmpty()) {
								lock.wait();
							}
						}
						Log.v(TAG, "Send: wait了一段时间！");
					} else {
						break;
					}
				}
			} catch (SocketException e) {
				notifySocketConnStateChanged(STATE_OFF_LINE);
				mThreePointsState = STATE_OFF_LINE;
				mSocketState = STATE_CONNECT_FAILED;
				e.printStackTrace();
				// 假如有猝死的情况，在这做重联
				reconn();
			} catch (Exception e) {
				Log.v(TAG, "Send: Exception");
				notifySocketConnStateChanged(STATE_OFF_LINE);
				mThreePointsState = STATE_OFF_LINE;
				mSocketState = STATE_CONNECT_FAILED;
				e.printStackTrace();
			}
			Log.v(TAG, "Send: End!");
		}
	}

	/**
	 * Setting the flag before stopping the timer means a tick that has already passed the
	 * keepRunTimer check still skips the TIMEOUT branch.
	 */
	public void recProcessDone() { // 供外部接收返回值的方法处理完成的 调用的函数。
		flagProcessDone = true;
		stopTimeoutTask(); // 关闭定时器
	}

	/**
	 * Handles each read() result as one unit: its text is searched with contains() for markers, so
	 * a marker must arrive within one read to be seen.
	 */
	private class Rec implements Runnable {
		/**
		 * True from a file's first chunk until its end chunk; while it is set, an existing cache
		 * file does not end the transfer early as already downloaded.
		 */
		boolean isContinueRecFile = false;

		@Override
		public void run() {
			Log.v(TAG, "Rec: Start");
			try {
				while (true) {

					if (mSocketState == STATE_CLOSE) {
						break;
					}

					if (mSocketState != STATE_CONNECT_SUCCESS) {

						break;
					}

					// 输入流为空说明连接未就绪
					if (inStream == null) {
						break;
					}
					Log.v(TAG, "Rec: ----大循环中----");

					final int bufferSize = 1024 * 10;
					byte[] data = new byte[bufferSize];
					int len = 0;
					StringBuffer sb = new StringBuffer();
					// sb and fos last for the whole connection, across reads, so later file chunks
					// write to the stream opened by the start chunk.
					FileOutputStream fos = null;

					// read() blocks until data arrives and returns -1 when the peer closes, which
					// leads to reconn() below.
					while ((len = inStream.read(data)) != -1) {

						timeoutCount = setTimeoutCount; // 收到消息，无论什么，都要重置计数器
						byte[] realCon = new byte[len];
						System.arraycopy(data, 0, realCon, 0, len);
						// The text uses the default charset and serves only for matching markers;
						// file bytes are written from realCon.
						String current = new String(realCon);

						// SD card status is checked before anything else and completes the current
						// request without passing text to the listener.
						if (current.contains(SDCARD_START)
								|| current.contains(SDCARD_END)) { // 说明是有sdcard的状态

							if (current.contains(SDCARD_NONE)) { // 说明sdcard不存在
								mSdCardState = STATE_SD_REMOVE;
								deleteTheWrongFileWithException();
							} else if (current.contains(SDCARD_INITFAIL)) {
								mSdCardState = STATE_SD_INIT_FAIL;
							} else if (current.contains(SDCARD_OK)) {
								mSdCardState = STATE_SD_OK;
							}

							System.gc();
							data = new byte[bufferSize];
							notifySdCardStateChanged(mSdCardState);
							recProcessDone();

							continue;
						} else if (current.contains("BEGCTL1_DisConSucENDCTL")
								&& mFlagLetIn
								&& mThreePointsState == STATE_ON_LINE) { // 人为打断掉线

							// The device has taken control: the listener is dropped so neither a
							// reply nor a TIMEOUT is delivered, observers hear OFF_LINE, and
							// close() tears down the link.
							mThreePointsState = STATE_OFF_LINE;
							mIsOutCon = true;
							resplistener = null;
							data = null;
							System.gc();
							data = new byte[bufferSize];
							sb = new StringBuffer();

							notifySocketConnStateChanged(mThreePointsState);
							close();
							continue;
						}

						// Progress markers move mPrintState between heating, leveling and printing
						// only while mIsPrinting is true; while not printing, every message resets
						// it to NONE.
						if (mIsPrinting) { // 代表正在打印

							if (current.contains("BEGPSFPRINTINGENDPSF")
									|| current.contains("BEGHOT")) { // 准备命令 和
																			// 打印命令
								mPrintState = STATE_PRINT_HEATING; // 定义的是加热中
								mIsPauseing = false;
							} else if (current.contains("BEGHOMHOMEDENDHOM")
									|| current.contains("BEGLEVLEVELINGENDLEV")
									|| current.contains("BEGHOMHOMINGENDHOM")
									|| current.contains("BEGHOMHOMEDENDHOM")) {
								mPrintState = STATE_PRINT_LEVING; // 定义的是正在调平中
								mIsPauseing = false;
							} else if (current.contains("BEGPTRPRINTINGENDPTR")
									|| current.contains("BEGPRG")) {
								mPrintState = STATE_PRINT_PRINTING; // 定义是正常工作中
								mIsPauseing = false;
								mIsPrepareing = false;
							}

						} else {
							mPrintState = STATE_PRINT_NONE; // 无打印中
						}

						// End and pause markers are checked on every message after the phase step,
						// so they win over a phase set from the same chunk.
						if (current.contains("BEGPTRENDQPTENDPTR")
								|| current.contains("BEGPTRPRTFNLENDPTR")) { // 正常或异常结束打印了
							mPrintState = STATE_PRINT_NONE; // 修改状态为熄灭
							mIsPauseing = false;
							mIsPrepareing = false;
							mIsPrinting = false;
							mPrintName = "";
						}
						if (current.contains("BEGPASPASUEDENDPAS")) { // 打印暂停了
							mIsPauseing = true;
							mIsPrinting = false;
							mIsPrepareing = false;
						}

						// A command reply may span several reads: the text gathers in sb until the
						// end marker appears, then it is delivered once and sb starts over.
						// Without an end marker each read is delivered by itself.
						if (mCommandInfo.isCommand()) { // 判断是命令还是接收文件

							sb.append(current);
							if (mCommandInfo.isCheckEnd()) { // 指令如果没有结束符号则不必判断
								if (sb.toString().contains(
										mCommandInfo.getEndIndex())) { // 判断结束字符串index
									recProcessDone();
									if (resplistener != null) {
										resplistener
												.onSocketResponse(sb.toString());
									}

									data = null;
									sb = null;
									System.gc();

									data = new byte[bufferSize];
									sb = new StringBuffer();

								}
							} else {
								recProcessDone();
								if (resplistener != null) {
									resplistener.onSocketResponse(sb.toString());
								}
								data = null;
								sb = null;
								System.gc();

								data = new byte[bufferSize];
								sb = new StringBuffer();
							}
						} else {
							// In file mode, the print-start and failure status markers are handled
							// before any bytes are written to a file.
							if (current.contains("BEGSFDPRINTINGENDSFD")) {
								mIsPrinting = true;
								recProcessDone();

								if (resplistener != null) {
									resplistener
											.onSocketResponse("BEGSFDPRINTINGENDSFD");
								}
								continue;
							} else if (current.contains("BEGSFDOPENFAILENDSFD")
									|| current
											.contains("BEGSFDREADFAILENDSFD")) {

								mIsPrinting = false;
								recProcessDone();
								if (resplistener != null) {

									// Open and read failures are both reported with the
									// card-failure text, so a listener checks one string for all
									// three failures.
									resplistener.onSocketResponse("BEGSFDCARDFAILENDSFD");

								}
								continue;
							} else if (current.contains("BEGSFDCARDFAILENDSFD")) {

								notifySdCardStateChanged(STATE_SD_FAIL);

								recProcessDone();

								if (resplistener != null) {
									resplistener
											.onSocketResponse("BEGSFDCARDFAILENDSFD");
								}
								continue;
							} else {

								File downloadDir = FileUtils
										.getCacheDir(mContext);
								File map = new File(downloadDir,
										mCommandInfo.getFileName());

								// The file lives in the cache directory under the name from
								// CommandInfo.
								if (map.exists() && !isContinueRecFile) { // 准备写入数据前，先检测文件是否已经存在，存在就中断本次循环，并派发DONE消息。
									recProcessDone();
									if (resplistener != null) {
										resplistener
												.onSocketResponse("M33SUCCESS");
									}
									continue;
								}

								if (current.contains(mCommandInfo
										.getStartIndex())) { // 来自一开始
									fos = new FileOutputStream(map);
									int head = mCommandInfo.getStartIndex()
											.length();
									// The start marker is taken to lead the chunk: with a 6-byte
									// marker and a 100-byte read, bytes 6 to 99, which is 94
									// bytes, are written.
									fos.write(realCon, head, len - head);
									isContinueRecFile = true; // 要不要把这个标志修改为
																// 文件大小是否为零来判断
									resetTimeCount(timeoutCount);
								} else if (current.contains(mCommandInfo
										.getEndIndex())
										&& current.contains(mCommandInfo
												.getFileName())) { // 来自最后，文件名要相同。
									int end = mCommandInfo.getEndIndex()
											.length();
									int head = mCommandInfo.getFileName()
											.length();
									// The name is taken to lead and the end marker to close the
									// chunk: with an 8-byte name, a 6-byte marker and a 50-byte
									// read, 36 bytes from offset 8 are written.
									fos.write(realCon, head, len - end - head);
									fos.flush();
									fos.close();
									recProcessDone();
									isContinueRecFile = false; // 要不要把这个标志修改为
																// 文件大小是否为零来判断
									resplistener
											.onSocketResponse("M33SUCCESS");
									fos = null;
								} else if (current.contains(mCommandInfo
										.getEndIndex())) { // 来自中间，第多少个字节
									// Writes everything except the trailing end marker, then
									// finishes the transfer as above.
									fos.write(realCon, 0, len
											- mCommandInfo.getEndIndex()
													.length());
									fos.flush();
									fos.close();
									recProcessDone();
									isContinueRecFile = false; // 要不要把这个标志修改为
																// 文件大小是否为零来判断
									resplistener
											.onSocketResponse("M33SUCCESS");
									fos = null;
								} else {
									if (current.contains(mCommandInfo
											.getFileName())) {
										int head = mCommandInfo.getFileName()
												.length();
										// A middle chunk that holds the file name has the name's
										// bytes removed from its front; otherwise the whole buffer
										// is written.
										fos.write(realCon, head, len - head);
									} else {
										fos.write(realCon);
									}
									isContinueRecFile = true; // 要不要把这个标志修改为
																// 文件大小是否为零来判断
									resetTimeCount(timeoutCount);
								}

							}
						}
						data = null;
						len = 0;
						current = null;

						System.gc();

						// A new buffer is made for each read, so no earlier read's bytes are seen
						// in the next one.
						data = new byte[bufferSize];
						Log.v(TAG, "Rec: ---处理数据要结束了---");

					}

					Log.v(TAG, "Rec:要断开了。。。");
					// The peer closed the stream, so a fresh connection is started; reconn()'s
					// close() also stops Send.
					reconn(); // 连接断开，重新连接
					break;
				}

			} catch (SocketException e) {
				e.printStackTrace();
				notifySocketConnStateChanged(STATE_OFF_LINE);
				mThreePointsState = STATE_OFF_LINE;
				mSocketState = STATE_CONNECT_FAILED;
			} catch (Exception e) {
				Log.v(TAG, "Rec: Exception!!!=");
				e.printStackTrace();
				if (resplistener != null) {
					deleteTheWrongFileWithException();
					resplistener.onSocketResponse(STATE_TIME_OUT);
					stopTimeoutTask();
				}
			}

			Log.v(TAG, "Rec: END!!!");
		}
	}

	/**
	 * Guarded by locking the list itself; notify methods call observers while holding that lock,
	 * on whichever thread raised the change: Conn, Send, Rec or the Wi-Fi timer.
	 */
	private List<SocketObserver> mObservers = new ArrayList<SocketObserver>();

	/**
	 * An observer already in the list is not added again.
	 */
	public void registerObserver(SocketObserver observer) {
		synchronized (mObservers) {
			if (!mObservers.contains(observer)) {
				mObservers.add(observer);
			}
		}

	}

	public void unregisterObserver(SocketObserver observer) {
		synchronized (mObservers) {
			if (mObservers.contains(observer)) {
				mObservers.remove(observer);
			}
		}
	}

	public void notifySocketConnStateChanged(int state) {
		synchronized (mObservers) {
			for (SocketObserver observer : mObservers) {
				observer.onSocketConnStateChanged(state);
			}
		}
	}

	public void notifySdCardStateChanged(int state) {
		synchronized (mObservers) {
			for (SocketObserver observer : mObservers) {
				observer.onSdCardStateChanged(state);
			}
		}
	}

	public void notifyRecProcessDone(CommandInfo info) {
		synchronized (mObservers) {
			for (SocketObserver observer : mObservers) {
				observer.onRecProcessDone(info);
			}
		}
	}

	public void notifyWifiIsMiniToy(boolean isMiniToy) {
		synchronized (mObservers) {
			for (SocketObserver observer : mObservers) {
				observer.onWifiConnStateChanged(isMiniToy);
			}
		}
	}

	public interface SocketObserver {

		public abstract void onSocketConnStateChanged(int socketState);

		public abstract void onSdCardStateChanged(int sdcardState);

		public abstract void onRecProcessDone(CommandInfo commandInfo);

		public abstract void onWifiConnStateChanged(boolean isMiniToy);
	}

	/**
	 * Cancels any earlier poll, stores the current SSID as the baseline, then polls every 150 ms
	 * after 100 ms; the cancel step clears the timer and task, so new ones are made here.
	 */
	public void startCheckWifiStateTask() {
		destoryCheckWifiStateTask();
		initWifiState();
		if (mCheckWifiTimer == null) {
			mCheckWifiTimer = new Timer();
		}
		if (wifiStateRunnable == null) {
			wifiStateRunnable = new WifiStateRunnable();
		}
		mCheckWifiTimer.schedule(wifiStateRunnable, 100, 150);
	}

	private WifiStateRunnable wifiStateRunnable;

	/**
	 * Updates mIsConnMiniToy on every tick but notifies observers only when the SSID differs from
	 * the last one seen.
	 */
	private class WifiStateRunnable extends TimerTask {
		@Override
		public void run() {
			mIsConnMiniToy = isConnMiniToy();
			if (checkWifiNameIsChange()) {// add check is wifi name changed ,prevent
										// redundant call onWifiConnState
										// listener
				notifyWifiIsMiniToy(mIsConnMiniToy);
			}
		}
	}

	public void destoryCheckWifiStateTask() {
		if (mCheckWifiTimer != null && wifiStateRunnable != null) {
			mCheckWifiTimer.cancel();
			mCheckWifiTimer = null;
			wifiStateRunnable = null;
		}
	}

	private void initWifiState() {
		mIsConnMiniToy = isConnMiniToy();
		wifiConnectName = NetworkUtil.getWifiSSID(mContext);
	}

	/**
	 * 检查当前连接的wifi名称是否改变
	 */
	private boolean checkWifiNameIsChange() {
		String curConnectWifiName = NetworkUtil.getWifiSSID(mContext);
		//this is new connected wifi name
		if (wifiConnectName.equals(curConnectWifiName)) { 
			return false;
		} else {
			wifiConnectName = NetworkUtil.getWifiSSID(mContext);
			return true;
		}
	}

	/**
	 * True only when on Wi-Fi and the SSID contains the fixed substring tested below.
	 */
	private boolean isConnMiniToy() {
		if (NetworkUtil.isWifi(mContext)) { // 已连接上wifi
			if (NetworkUtil.getWifiSSID(mContext).contains("MiniToy")) {
				return true;
			}
			return false;

		} else {
			return false;
		}
	}

	/**
	 * Receives CONNECT_SUCCESS when Conn has started the workers, or OFF_LINE when a run ends
	 * without a link.
	 */
	public interface OnSocketConnStateCallback {
		public void onResponse(int socketState);
	}
}
