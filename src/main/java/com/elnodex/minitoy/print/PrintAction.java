/*
 * Drives print jobs on a printer through a Client connection: starting a file already on the
 * printer's card, uploading a local file with FileTransfer and then starting it, and pausing,
 * resuming, stopping and polling progress. Each action first requires Client.STATE_ON_LINE, then
 * installs a CommandInfo holding begin and end reply markers and an M-command, and sends it with a
 * timeout. Replies are posted to the UI thread and matched by marker substrings. Those handlers
 * update the print flags held on the Client (mIsPrinting, mIsPauseing, mIsPrepareing, mPrintState,
 * mPrintName) and report one of the integer STATE_ codes below to the caller's listener.
 */
package com.elnodex.minitoy.print;

import android.app.Activity;

import com.elnodex.minitoy.bean.CommandInfo;
import com.elnodex.minitoy.filetransfer.FileTransfer;
import com.elnodex.minitoy.golbals.TimeOut;
import com.elnodex.minitoy.sockets.Client;
import com.elnodex.minitoy.sockets.interfaces.ISocketResponse;
import com.elnodex.minitoy.utils.UiUtils;

public class PrintAction {
	private Activity mActivity;
	private FileTransfer mTransfer;
	private Client mClient;

	/**
	 * Fields start as null, so both null checks pass in the constructor and every instance gets
	 * its Client from Client.getInstance and its own FileTransfer.
	 */
	public PrintAction(Activity activity) {
		mActivity = activity;
		if (mClient == null)
			mClient = Client.getInstance(mActivity);
		if (mTransfer == null)
			mTransfer = new FileTransfer(mActivity);
	}

	// ------------------------------------------------------------------------------------
	// 打印动作的状态
	public static final int STATE_TIME_OUT_ERROR = 10;
	public static final int STATE_HEART_ERROR = 11;
	public static final int STATE_OPEN_SD_FILE_ERROR = 12;
	public static final int STATE_SD_ERROR = 13;
	public static final int STATE_PRINT_FIRST_RESPONSE = 14;
	public static final int STATE_PRINT_STEP_HEARTING = 15;// 开始加热
	public static final int STATE_PRINT_STEP_LEVING = 16;// 开始调平
	public static final int STATE_PRINT_STEP_HOMING = 17;// 开始回零
	public static final int STATE_PRINT_STEP_BEGIN = 18;// 开始打印
	
	/**
	 * These two codes come back only from suspendPrinting and resumePrinting, when the printer
	 * answers that it had nothing to pause or nothing to resume.
	 */
	public static final int STATE_NOT_PRINTING = 30;
	public static final int STATE_NOT_SUSPENDING = 31;

	public static final int STATE_ACTION_SUCCESS = 19;
	public static final int STATE_LOCAL_FILE_NOT_EXIST = 21;// 本地文件不存在
	public static final int STATE_CREATE_SD_FILE_ERROR = 22;// SD卡上的临时文件创建失败
	public static final int STATE_WRITE_SD_ERROR = 22;// 写文件失败
	public static final int STATE_PRINT_STEP_UPLOADING = 20;

	/**
	 * Every public action reports this code at once, without sending anything, when the Client is
	 * not online.
	 */
	public static final int STATE_DISCONNECT_ERROR = 52;// 链接已断开
	public static final int STATE_NO_PLATFORM = 53;

	// -------------------------------------------------------------------------------------------------------------
	private OnStartPrintingListener mOnStartPrintingListener;
	// 开始打印
	public interface OnStartPrintingListener {
		/**
		 * position and fileSize carry upload progress during STATE_PRINT_STEP_UPLOADING and the
		 * two numbers parsed from a heating reply during STATE_PRINT_STEP_HEARTING; they are 0 for
		 * every other state.
		 */
		public void onResponse(int state, long position, long fileSize);
	}

	// 其他打印动作，只接收一个状态
	public interface OnOtherPrintActionListener {
		public void onResponse(int state);
	}

	/**
	 * Response handlers read these fields, not the listener passed in, so a second call to the
	 * same action before the first reply arrives sends that earlier reply to the newer listener.
	 */
	OnGetPrintingProgressListener mPrintingProgressListener;
	OnOtherPrintActionListener mResumeListener, mStopListener, mOnSuspendListener;

	public interface OnGetPrintingProgressListener {
		public void onResponse(int state, long printedLines, long totalLines);
	}

	// ------------------------------------------------
	public void startPrinting(String fileName,
			final OnStartPrintingListener startPrintingListener) {
		// Any connection state other than STATE_ON_LINE fails at once with
		// STATE_DISCONNECT_ERROR, and nothing is sent.
		if (mClient.mThreePointsState != Client.STATE_ON_LINE) {
			startPrintingListener.onResponse(STATE_DISCONNECT_ERROR, 0, 0);
			return;
		}

		// Stored before clickStart because startToPrintReceiveProcess reads the field, not the
		// parameter.
		mOnStartPrintingListener = startPrintingListener;
		String trueName = fileName;
		try {
			// Keeps the text before the first dot and appends .gco: "part.stl" gives "part.gco",
			// "a.b.c" gives "a.gco", and "part" gives "part.gco". For "." the split yields an
			// empty array, so strarr[0] throws and the name is used unchanged.
			String[] strarr = fileName.split("\\.");
			trueName = strarr[0] + ".gco";
		} catch (Exception e) {
			trueName = fileName;
		}
		// 直接从SD卡开始打印
		clickStart(trueName);
	}

	public void updateFileAndPrinting(String filePath, final String fileName,
			final OnStartPrintingListener startPrintingListener) {
		if (mClient.mThreePointsState != Client.STATE_ON_LINE) {
			startPrintingListener.onResponse(STATE_DISCONNECT_ERROR, 0, 0);
			return;
		}

		// While a print is running, paused or preparing, the call returns without invoking the
		// listener at all.
		if (mClient.mIsPrinting || mClient.mIsPauseing || mClient.mIsPrepareing)
			return;

		mOnStartPrintingListener = startPrintingListener;
		String trueName = fileName;
		try {
			String[] strarr = fileName.split("\\.");
			trueName = strarr[0] + ".gco";
		} catch (Exception e) {
			trueName = fileName;
		}
		// A final copy is needed so the anonymous upload listener can pass the .gco name to
		// clickStart; the upload itself uses the unchanged fileName.
		final String finalTrueName = trueName;
		mTransfer.startTransfer(filePath, fileName,
				new FileTransfer.OnUploadListener() {
					@Override
					public void response(int state, long position, long fileSize) {
						// Every upload state but STATE_START_TRANSFER ends the attempt: the listener
						// gets the mapped error and the client flags are reset. Both
						// STATE_FAIL_CREATE_FILE and STATE_WRITE_ERROR map to STATE_WRITE_SD_ERROR.
						if (state == FileTransfer.STATE_SD_ERROR) {
							mOnStartPrintingListener
									.onResponse(STATE_SD_ERROR, 0, 0);
							resetToNoPrintState();
						} else if (state == FileTransfer.STATE_FILE_NOT_EXIST) {
							mOnStartPrintingListener.onResponse(
									STATE_LOCAL_FILE_NOT_EXIST, 0, 0);
							resetToNoPrintState();
						} else if (state == FileTransfer.STATE_FAIL_CREATE_FILE) {
							mOnStartPrintingListener.onResponse(
									STATE_WRITE_SD_ERROR, 0, 0);
							resetToNoPrintState();
						} else if (state == FileTransfer.STATE_WRITE_ERROR) {
							mOnStartPrintingListener.onResponse(
									STATE_WRITE_SD_ERROR, 0, 0);
							resetToNoPrintState();
						} else if (state == FileTransfer.STATE_START_TRANSFER) {
							// 上传中
							mClient.mPrintState = Client.STATE_PRINT_UPLOADING;
							mOnStartPrintingListener.onResponse(
									STATE_PRINT_STEP_UPLOADING, position,
									fileSize);
							// Progress is reported to the listener before this check, so the
							// caller sees the final position first. Only then does the upload
							// state clear and the start command go out on the UI thread.
							if (position == fileSize) {
								mClient.mPrintState = Client.STATE_PRINT_NONE;
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										clickStart(finalTrueName);
									}
								});
							}
						}
					}
				});
	}

	/**
	 * Marks the client as printing under trueName before the command is sent. The command is "M62
	 * /receive/" plus the name after UiUtils.exChangeUpper2Low, with a timeout value of 5. Every
	 * reply given to the callback goes to startToPrintReceiveProcess on the UI thread.
	 */
	private void clickStart(String trueName) {
		mClient.mPrintName = trueName;
		CommandInfo cmdInfo = new CommandInfo("BEGHOT", "ENDHOT", "M62 /receive/"
				+ UiUtils.exChangeUpper2Low(trueName), true, false);
		mClient.mIsPrinting = true;
		mClient.setCommandInfo(cmdInfo);
		mClient.sendCommandInfo(5, new ISocketResponse() {

			@Override
			public void onSocketResponse(final String response) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						startToPrintReceiveProcess(response);
					}
				});
			}
		});
	}

	// /////////////////////////////
	protected void resetToNoPrintState() {
		// Used on every failure of a start, when the printer reports it is not printing, and when
		// a stop completes, so that a new print can be started.
		mClient.mIsPauseing = false;
		mClient.mIsPrinting = false;
		mClient.mIsPrepareing = false;
		mClient.mPrintName = "";
		mClient.mPrintState = Client.STATE_PRINT_NONE;
	}

	/**
	 * <code>
	 * 处理开始打印后的返回<br/>
	 * 
		  1、超时：TIMEOUT<br/>
		  2、平台丢失：BEGERRPFLOSTENDERR<br/>
		  3、加热失败：BEGERRHEATUPENDERR、BEGERRHEATVOENDERR<br/>
		  4、SD卡错误：BEGPSFCARDFAILENDPSF<br/>
		  5、打开文件失败：BEGPSFOPEN_FILE_FAILENDPSF<br/>
		  6、首次响应：BEGPSFPRINTINGENDPSF<br/>
		  7、加热进度：BEGHOT...ENDHOT<br/>
		  8、回零：BEGHOMHOMINGENDHOM、BEGHOMHOMEDENDHOM<br/>
		  9、调平：BEGLEVLEVELINGENDLEV<br/>
		  10、开始打印：BEGPTRPRINTINGENDPTR
		  
	 * </code>
	 */
	private void startToPrintReceiveProcess(String response) {
		// Checks run in order and the first substring match wins, so TIMEOUT and the error markers
		// take precedence over any stage markers in the same reply. Error branches report the
		// error and reset all print flags. Stage branches keep mIsPrepareing true and call
		// resetTimeCount with a fresh count: 15 for the first reply and heating, 90 for homing, 60
		// for homed and leveling.
		if (response.contains("TIMEOUT")) {
			if (mOnStartPrintingListener != null)
				mOnStartPrintingListener.onResponse(STATE_TIME_OUT_ERROR, 0, 0);
			resetToNoPrintState();
		} else if (response.contains("BEGERRPFLOSTENDERR")) {
			if (mOnStartPrintingListener != null)
				mOnStartPrintingListener.onResponse(STATE_NO_PLATFORM, 0, 0);
			resetToNoPrintState();
		} else if (response.contains("BEGERRHEATUPENDERR")
				|| response.contains("BEGERRHEATVOENDERR")) {

			if (mOnStartPrintingListener != null)
				mOnStartPrintingListener.onResponse(STATE_HEART_ERROR, 0, 0);

			resetToNoPrintState();
		} else if (response.contains("BEGPSFCARDFAILENDPSF")) {
			if (mOnStartPrintingListener != null)
				mOnStartPrintingListener.onResponse(STATE_SD_ERROR, 0, 0);

			resetToNoPrintState();
		} else if (response.contains("BEGPSFOPEN_FILE_FAILENDPSF")) {
			if (mOnStartPrintingListener != null)
				mOnStartPrintingListener.onResponse(
						STATE_OPEN_SD_FILE_ERROR, 0, 0);
			resetToNoPrintState();
		} else if (response.contains("BEGPSFPRINTINGENDPSF")) {
			mClient.resetTimeCount(15);
			mClient.mIsPrepareing = true;
			mClient.mIsPauseing = false;
			if (mOnStartPrintingListener != null)
				mOnStartPrintingListener.onResponse(
						STATE_PRINT_FIRST_RESPONSE, 0, 0);
		} else if (response.contains("BEGHOT") && response.contains("ENDHOT")) {
			startGetHeatProgress(response);
			mClient.mIsPrepareing = true;
			mClient.mIsPauseing = false;

		} else if (response.contains("BEGHOMHOMINGENDHOM")) {
			mClient.resetTimeCount(90);
			mClient.mIsPrepareing = true;
			mClient.mIsPauseing = false;
			if (mOnStartPrintingListener != null)
				mOnStartPrintingListener.onResponse(STATE_PRINT_STEP_HOMING,
						0, 0);
		} else if (response.contains("BEGHOMHOMEDENDHOM")) {
			// Homing finished gives no listener callback; it only extends the count while the
			// printer moves on to leveling.
			mClient.resetTimeCount(60);
			mClient.mIsPrepareing = true;
			mClient.mIsPauseing = false;
		} else if (response.contains("BEGLEVLEVELINGENDLEV")) {
			mClient.resetTimeCount(60);
			mClient.mIsPrepareing = true;
			mClient.mIsPauseing = false;
			if (mOnStartPrintingListener != null)
				mOnStartPrintingListener.onResponse(STATE_PRINT_STEP_LEVING, 0,
						0);
		} else if (response.contains("BEGPTRPRINTINGENDPTR")) {
			// mIsPrinting stays true from clickStart; only the preparing flag is cleared once
			// actual printing begins.
			mClient.mIsPrepareing = false;
			mClient.mIsPauseing = false;
			if (mOnStartPrintingListener != null)
				mOnStartPrintingListener.onResponse(STATE_PRINT_STEP_BEGIN, 0,
						0);
		}
	}

	// 解析 BEGHOT 与 ENDHOT 之间以 / 分隔的两个数值作为加热进度
	private void startGetHeatProgress(String response) {
		// The count is extended before parsing, so even a malformed heating reply keeps the start
		// attempt alive.
		mClient.resetTimeCount(15);
		// For "BEGHOT180.5/200ENDHOT" this leaves "180.5/200", which is reported as position 180
		// and fileSize 200 after truncation to int. A missing slash or non-numeric text throws, is
		// caught, and produces no callback.
		String shortstr = response.replace("BEGHOT", "").replace("ENDHOT", "");
		try {
			String[] temps = shortstr.split("/");
			if (mOnStartPrintingListener != null)
				mOnStartPrintingListener.onResponse(STATE_PRINT_STEP_HEARTING,
						(int) Float.parseFloat(temps[0]),
						(int) Float.parseFloat(temps[1]));
		} catch (Exception e) {
		}
	}

	// ----------------------------------------------

	public void suspendPrinting(OnOtherPrintActionListener stopListener) {
		// Pause uses M25. A paused reply reports success and a PASERR reply reports
		// STATE_NOT_PRINTING. Any other reply except TIMEOUT is ignored.
		if (mClient.mThreePointsState != Client.STATE_ON_LINE) {
			stopListener.onResponse(STATE_DISCONNECT_ERROR);
			return;
		}

		this.mOnSuspendListener = stopListener;
		mClient.resplistener = null;
		CommandInfo cmdInfo = new CommandInfo("BEGPAS", "ENDPAS", "M25", true,
				true);
		mClient.setCommandInfo(cmdInfo);
		mClient.sendCommandInfo(TimeOut.PRINT_SEND_M25, new ISocketResponse() {
			@Override
			public void onSocketResponse(final String response) {
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (response.contains("BEGPASPASUEDENDPAS")) {
							mClient.mIsPauseing = true;
							mClient.mIsPrinting = false;
							mClient.mIsPrepareing = false;
							mOnSuspendListener.onResponse(STATE_ACTION_SUCCESS);
						} else if (response.contains("TIMEOUT")) {
							// On timeout the flags are still set as paused, so the local state
							// assumes the pause took effect even though the listener is told it
							// timed out.
							mClient.mIsPauseing = true;
							mClient.mIsPrinting = false;
							mClient.mIsPrepareing = false;
							mOnSuspendListener.onResponse(STATE_TIME_OUT_ERROR);
						} else if (response.contains("BEGPASPASERRENDPAS")) {
							mClient.mIsPauseing = false;
							mClient.mIsPrinting = false;
							mClient.mIsPrepareing = false;
							mOnSuspendListener
									.onResponse(STATE_NOT_PRINTING);
						}
					}
				});

			}
		});
	}

	// ----------------------------
	public void resumePrinting(OnOtherPrintActionListener resumeListener) {
		// Resume uses M24. On success the flags return to printing and mPrintState is set to
		// printing after the listener has run.
		if (mClient.mThreePointsState != Client.STATE_ON_LINE) {
			resumeListener.onResponse(STATE_DISCONNECT_ERROR);
			return;
		}

		this.mResumeListener = resumeListener;
		CommandInfo cmdInfo = new CommandInfo("BEGPAS", "ENDPAS", "M24", true,
				true);
		mClient.setCommandInfo(cmdInfo);
		mClient.sendCommandInfo(TimeOut.PRINT_SEND_M24, new ISocketResponse() {
			@Override
			public void onSocketResponse(final String response) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (response.contains("BEGPASRESUMEENDPAS")) {
							mClient.mIsPauseing = false;
							mClient.mIsPrinting = true;
							mClient.mIsPrepareing = false;
							mResumeListener.onResponse(STATE_ACTION_SUCCESS);
							mClient.mPrintState = Client.STATE_PRINT_PRINTING;
						} else if (response.contains("TIMEOUT")) {
							// A timeout leaves the job marked as paused, so the caller can try to
							// resume again.
							mClient.mIsPauseing = true;
							mClient.mIsPrinting = false;
							mClient.mIsPrepareing = false;
							mResumeListener.onResponse(STATE_TIME_OUT_ERROR);
						} else if (response.contains("BEGPASRMERRENDPAS")) {
							mClient.mIsPauseing = false;
							mClient.mIsPrinting = false;
							mClient.mIsPrepareing = false;
							mResumeListener
									.onResponse(STATE_NOT_SUSPENDING);
						}
					}
				});
			}
		});
	}

	// ----------------------------
	public void stopPrinting(OnOtherPrintActionListener stopListener) {
		// Unlike the other actions, the offline path here also clears the local print state, so
		// the app shows no print in progress.
		if (mClient.mThreePointsState != Client.STATE_ON_LINE) {
			stopListener.onResponse(STATE_DISCONNECT_ERROR);
			resetToNoPrintState();
			return;
		}
		// 正在上传文件时直接停止上传
		if (mClient.mPrintState == Client.STATE_PRINT_UPLOADING) {
			mTransfer.stopTransfer(false);
			stopListener.onResponse(STATE_ACTION_SUCCESS);
			resetToNoPrintState();
			return;
		}
		this.mStopListener = stopListener;
		// Local flags are cleared before the printer confirms, so a TIMEOUT reply leaves the app
		// showing no print. mIsPrepareing stays as it is until the final reply resets everything.
		mClient.mPrintState = Client.STATE_PRINT_NONE;
		mClient.mIsPrinting = false;
		mClient.mIsPauseing = false;
		mClient.mPrintName = "";
		mClient.resplistener = null;
		CommandInfo cmdInfo = new CommandInfo("BEGHOT", "ENDHOT", "M0", true,
				false);
		mClient.setCommandInfo(cmdInfo);
		mClient.sendCommandInfo(TimeOut.PRINT_SEND_M0, new ISocketResponse() {
			@Override
			public void onSocketResponse(final String response) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Homing and homed replies only extend the count. Only the
						// BEGPTRENDQPTENDPTR reply completes the stop: it resets all flags,
						// cancels the timeout task and reports success.
						if (response.contains("BEGHOMHOMINGENDHOM")) {
							mClient.resetTimeCount(TimeOut.PRINT_SEND_M0);
						} else if (response.contains("BEGHOMHOMEDENDHOM")) {
							mClient.resetTimeCount(10);
						} else if (response.contains("TIMEOUT")) {
							mStopListener.onResponse(STATE_TIME_OUT_ERROR);
						} else if (response.contains("BEGPTRENDQPTENDPTR")) {
							resetToNoPrintState();
							mClient.destroyTimeoutCountTask();
							mStopListener.onResponse(STATE_ACTION_SUCCESS);
						}
					}
				});
			}
		});
	}

	// --------------------------------
	public void getPrintingProgress(
			OnGetPrintingProgressListener getProgressListener) {
		// Progress uses M35 and expects "BEGPRG<printed>/<total>ENDPRG".
		if (mClient.mThreePointsState != Client.STATE_ON_LINE) {
			getProgressListener.onResponse(STATE_DISCONNECT_ERROR, 0, 0);
			return;
		}
		this.mPrintingProgressListener = getProgressListener;
		CommandInfo cmdInfo = new CommandInfo("BEGPRG", "ENDPRG", "M35", true,
				false);
		mClient.setCommandInfo(cmdInfo);
		mClient.sendCommandInfo(TimeOut.PRINT_SEND_M35, new ISocketResponse() {
			@Override
			public void onSocketResponse(final String response) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The not-printing reply also starts and ends with the markers, so it is
						// excluded here. Otherwise it would fall into the parse, fail silently,
						// and never reach the reset branch below.
						if (response.startsWith("BEGPRG")
								&& response.endsWith("ENDPRG")
								&& !response.contains("BEGPRGSD_NOT_PRINTINGENDPRG")) {
							String shortstr = response.replace("BEGPRG", "")
									.replace("ENDPRG", "");
							try {
								String[] printedAndTotals = shortstr
										.split("/");
								// "BEGPRG1200/5000ENDPRG" reports 1200 printed of 5000. A decimal
								// value or a missing slash throws, the exception is swallowed, and
								// no callback is made.
								long printed = Long
										.parseLong(printedAndTotals[0]);
								long totals = Long
										.parseLong(printedAndTotals[1]);
								mPrintingProgressListener
										.onResponse(STATE_ACTION_SUCCESS,
												printed, totals);
							} catch (Exception e) {
							}
						} else if (response.contains("BEGPRGSD_NOT_PRINTINGENDPRG")) {
							// The printer says no print is running, so the local flags are cleared
							// before STATE_SD_ERROR is reported.
							resetToNoPrintState();
							mPrintingProgressListener.onResponse(
									STATE_SD_ERROR, 0, 0);
						} else if (response.contains("TIMEOUT")) {
							mPrintingProgressListener.onResponse(
									STATE_TIME_OUT_ERROR, 0, 0);
						}
					}

				});
			}
		});
	}

}
