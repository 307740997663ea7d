/*
 * Runs a control session with a printer through a Client socket object. connect opens the socket
 * at the stored IP and port, claims control with an M37 S1 command carrying the device ID, then
 * sends an M68 status query and reports a PrinterInfo. Connection and print flags live on the
 * Client and are set here from replies. The Wi-Fi methods read those flags and send only when the
 * client is on line and not printing or paused. Replies are matched by substring and mostly passed
 * to listeners on the UI thread; the logout and disconnect callbacks are not.
 */
package com.elnodex.minitoy.connect;

import android.app.Activity;
import android.os.Build;

import com.elnodex.minitoy.bean.CommandInfo;
import com.elnodex.minitoy.golbals.TimeOut;
import com.elnodex.minitoy.bean.PrinterInfo;
import com.elnodex.minitoy.sockets.Client;
import com.elnodex.minitoy.sockets.interfaces.ISocketResponse;
import com.elnodex.minitoy.utils.SharfUtils;
import com.elnodex.minitoy.utils.SysytemInfo;
import com.elnodex.minitoy.utils.UiUtils;

public class MiniToyNetwork {

	// 回调
	// 连接网络回调
	public static final int STATE_CONNECT_SUCCESS = 10;
	/**
	 * Codes reported through OnNetworkConnectListener. STATE_TIME_OUT_ERROR is also used by logout
	 * and the Wi-Fi methods, and STATE_CONFIG_SUCCESS doubles as the logout success code.
	 */
	public static final int STATE_CONNECT_FAIL = 11;
	public static final int STATE_TIME_OUT_ERROR = 23;
	public static final int STATE_OTHER_CONTROL = 12;

	//配置wifi回调
	public static final int STATE_CONFIG_SUCCESS = 21;
	public static final int STATE_SSID_OR_PASSWORD_EMPTY = 24;
	public static final int STATE_AP_MODE = 25;
	public static final int STATE_STA_MODE = 26;
	public static final int STATE_ADHOC_MODE = 27;

    /**
     * STATE_SUSPENDING_ERROR and STATE_DISCONNECT_ERROR come only from responseListener.
     * STATE_PRINTING_ERROR also comes from a printer reply that contains BEGPSFPRINTINGENDPSF.
     */
    public static final int STATE_PRINTING_ERROR = 50;
    public static final int STATE_SUSPENDING_ERROR = 51;
    public static final int STATE_DISCONNECT_ERROR = 52;


	/**
	 * Built in initDeviceID or replaced by setSelfConnectName. It is sent as the H argument of the
	 * claim and release commands and is matched against "6_Con_Fail_" replies.
	 */
	private String mDeviceID;
	private Activity mActivity;
	private Client mClient;
	/**
	 * Holds the name parsed from a failed-claim reply. It is reused as the H argument of the
	 * logout command and is copied into PrinterInfo after each status query.
	 */
	private String mOtherDevName;

	private OnNetworkConnectListener mOnNetworkConnectListener;
	private OnLogoutListener mOnLogoutListener;

	/**
	 * mClient comes from Client.getInstance, so the flags this class reads and writes live on that
	 * object, not on this instance.
	 */
	public MiniToyNetwork(Activity activity) {
		this.mActivity = activity;
		if (mClient == null) {
			mClient = Client.getInstance(activity);
		}

        initDeviceID();

        if (mPrintInfo == null) {
            mPrintInfo = new PrinterInfo();
        }
	}

    /**
     * The ID is the manufacturer, a dash and the first five characters of getSelfDeviceMD5. If
     * that call throws, or returns fewer than five characters so that substring throws, the trace
     * is printed and mDeviceID keeps its previous value.
     */
    private void initDeviceID() {
        try {
            mDeviceID = Build.MANUFACTURER + "-" + SysytemInfo
                    .getSelfDeviceMD5().substring(0, 5);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes effect for the next M37 command and for the "6_Con_Fail_" match.
     */
    public void setSelfConnectName(String self) {
		this.mDeviceID = self;
	}

	/**
	 * connect reads the stored IP when it is called, so this must run before connect for the new
	 * address to be used.
	 */
	public void setIp(String ip) {
		SharfUtils.setIp(mActivity, ip);
	}

	//打印机的信息
	private PrinterInfo mPrintInfo;

    public interface OnNetworkConnectListener {
		void onResponse(int state, PrinterInfo info);
	}

	/**
	 * Stores the listener in a field, and the status query reports through that field. A later
	 * connect call therefore redirects replies that are still pending.
	 */
	public void connect(final OnNetworkConnectListener listener) {
		this.mOnNetworkConnectListener = listener;

		//初始化socket
		mClient.open(SharfUtils.getIp(mActivity), SharfUtils.getPort(mActivity));

		mClient.connSdkSocket(new Client.OnSocketConnStateCallback() {
			@Override
			public void onResponse(final int stateCode) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Only STATE_OFF_LINE and STATE_CONNECT_SUCCESS are handled. Any other
						// state code produces no callback.
						if (stateCode == Client.STATE_OFF_LINE) {
							//socket连接失败
							mOnNetworkConnectListener.onResponse(STATE_CONNECT_FAIL, null);
						} else if (stateCode == Client.STATE_CONNECT_SUCCESS) {
							//socket连接成功
							if (mClient.mThreePointsState == Client.STATE_ON_LINE) {
								// Control is already held, so the claim is skipped and only the
								// status query is sent.
								sendM68QueryDeviceState();
							} else if (mClient.mThreePointsState != Client.STATE_ON_LINE) {
                                //socket 状态
								if (mClient.mSocketState == Client.STATE_CONNECT_SUCCESS) {
									//发送M37
									CommandInfo info = new CommandInfo(
											"BEGCTL",
											"ENDCTL",
											"M37 S1 H" + mDeviceID, true, true);
									// The command is staged on the client and then sent. Every
									// send in this class uses this set-then-send order.
									mClient.setCommandInfo(info);
                                    //超时设为30
                                    mClient.sendCommandInfo(TimeOut.MAIN_SEND_M37_CONN, new ISocketResponse() {
										@Override
										public void onSocketResponse(final String txt) {
											// A reply that matches none of the four markers
											// produces no callback, and the caller is left
											// waiting.
											mActivity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													// On success, STATE_ON_LINE must be set before querying,
													// because the Wi-Fi configuration methods refuse to
													// run unless the state is STATE_ON_LINE.
													if (txt.contains("ConSucENDCTL")) {
														//连接成功
														mClient.mThreePointsState = Client.STATE_ON_LINE;
														// mIsOutCon is cleared because this device now holds
														// control itself.
														mClient.mIsOutCon = false;
														sendM68QueryDeviceState();
													} else if (txt.contains("6_Con_Fail_")) {
														//已经是当前控制
														if (txt.contains(UiUtils.exChangeUpper2Low(mDeviceID))) {
															// The reply names this device, so the socket is
															// closed and STATE_OTHER_CONTROL is still reported.
															// mOtherDevName is not updated, so PrinterInfo keeps
															// whatever name it had before.
															mClient.close();
															mClient.mThreePointsState = Client.STATE_OFF_LINE;
														} else {
															//被其它手机控制
															mClient.mThreePointsState = Client.STATE_OFF_LINE;
															mClient.close();
															// Strips the markers around the other phone's name.
															// For example, "BEGCTL6_Con_Fail_abc ctlingENDCTL"
															// gives "abc".
															mOtherDevName = txt.replace("BEGCTL6_Con_Fail_", "")
																	.replace(" ctlingENDCTL", "");
                                                            mPrintInfo.setmOtherControlName(mOtherDevName);
                                                        }
                                                        mOnNetworkConnectListener.onResponse(STATE_OTHER_CONTROL,mPrintInfo);
													} else if (txt.contains("9_Con_Fai_")) {
														//打印机正在被控制
														mClient.mThreePointsState = Client.STATE_OUT_CONTROL;
														mClient.mIsOutCon = false;
														mOtherDevName = txt.replace("BEGCTL9_Con_Fai_", "").replace(" ctlingENDCTL","");
                                                        mPrintInfo.setmOtherControlName(mOtherDevName);
                                                        mOnNetworkConnectListener.onResponse(STATE_OTHER_CONTROL,mPrintInfo);
                                                    } else if (txt.contains("TIMEOUT")) {
														//超时
														mOnNetworkConnectListener.onResponse(STATE_TIME_OUT_ERROR, null);
													}
												}
											});

										}
									});

								} else {
									//socket连接已经断开
									mClient.reconn();
								}
							}
						}
					}
				});
			}
		});
	}

	public interface OnLogoutListener {
		void onResponse(int state);
	}

	/**
	 * Nothing is sent, and the listener is never called, unless an earlier connect ended in
	 * STATE_OUT_CONTROL.
	 */
	public void logout(OnLogoutListener listener) {
		this.mOnLogoutListener = listener;
		sendM37Logout();
	}

	private void sendM37Logout() {
		// In any state other than STATE_OUT_CONTROL nothing is sent, and the logout listener is
		// never called.
		if (mClient.mThreePointsState == Client.STATE_OUT_CONTROL) {
			// Uses the other phone's name as H, so the printer is asked to release that phone's
			// control rather than this device's.
			CommandInfo info = new CommandInfo(
					"BEGCTL",
					"ENDCTL",
					"M37 S0 H" + mOtherDevName, true, true);
			mClient.setCommandInfo(info);
			mClient.sendCommandInfo(TimeOut.MAIN_SEND_M37_LOGOUT, new ISocketResponse() {
				@Override
				public void onSocketResponse(String s) {
					// Runs on the thread the client calls back on, not the UI thread. Any reply
					// other than these two is ignored.
					if (s.contains("BEGCTL1_DisConSucENDCTL")) {
						//断开被控制成功
						mOnLogoutListener.onResponse(STATE_CONFIG_SUCCESS);
					} else if (s.contains("TIMEOUT")) {
						//超时
						mOnLogoutListener.onResponse(STATE_TIME_OUT_ERROR);
					}
				}
			});
		}
	}

	private void sendM68QueryDeviceState() {
		CommandInfo info = new CommandInfo("BEGPRT", "ENDPRT", "M68", true, true);
		mClient.setCommandInfo(info);
		mClient.sendCommandInfo(TimeOut.MAIN_SEND_M68, new ISocketResponse() {
			@Override
			public void onSocketResponse(final String txt) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							String beg = "BEGPRT";
							String end = "ENDPRT";
							// The reply is cut from the first BEGPRT to the first ENDPRT, and
							// ENDPRT is added back. Fields sit at fixed offsets after the
							// 6-character BEGPRT plus one separator. For example, in "BEGPRT 1 0 1
							// 0 /default/cube.gcodeENDPRT" the four single-character fields are at
							// indexes 7, 9, 11 and 13, and the file name runs from index 15 up to
							// ENDPRT. A timeout, or a reply that lacks either marker or is too short
							// for these offsets, throws inside the try and is reported below.
							String str = txt.subSequence(txt.indexOf(beg), txt.indexOf(end)).toString() + "ENDPRT";
							String[] Item = new String[]{str.substring(7, 8), str.substring(9, 10),
									str.substring(11, 12), str.substring(13, 14),
									str.substring(15, str.indexOf("ENDPRT"))};

							// Maps the first field as follows. "0" and "2" mean idle, "1"
							// printing, "3" heating, "4" and "5" both LEVING, and "6" uploading.
							// Any other value leaves the previous flags untouched.
							if (Item[0].equals("0")) {
								mClient.mIsPrinting = false;
								mClient.mPrintState = Client.STATE_PRINT_NONE;
							} else if (Item[0].equals("1")) {
								mClient.mIsPrinting = true;
								mClient.mPrintState = Client.STATE_PRINT_PRINTING;
							} else if (Item[0].equals("2")) {
								mClient.mIsPrinting = false;
								mClient.mPrintState = Client.STATE_PRINT_NONE;
							} else if (Item[0].equals("3")) {
								mClient.mIsPrinting = true;
								mClient.mPrintState = Client.STATE_PRINT_HEATING;
							} else if (Item[0].equals("4")) {
								mClient.mIsPrinting = true;
								mClient.mPrintState = Client.STATE_PRINT_LEVING;
							} else if (Item[0].equals("5")) {
								mClient.mIsPrinting = true;
								mClient.mPrintState = Client.STATE_PRINT_LEVING;
							} else if (Item[0].equals("6")) {
								mClient.mIsPrinting = true;
								mClient.mPrintState = Client.STATE_PRINT_UPLOADING;
							}
							// This block runs after the first field, so a second field of "3"
							// overrides whatever the first field set, leaving the state at not
							// printing, not paused, STATE_PRINT_NONE.
							if (Item[1].equals("0")) {
								mClient.mIsPauseing = false;
							} else if (Item[1].equals("1")) {
								mClient.mIsPauseing = true;
							} else if (Item[1].equals("2")) {
								mClient.mIsPauseing = true;
							} else if (Item[1].equals("3")) {
								mClient.mIsPrinting = false;
								mClient.mIsPauseing = false;
								mClient.mPrintState = Client.STATE_PRINT_NONE;
							}
							// "0" sets mIsPrintUser to true and "1" sets it to false. Any other
							// value leaves it unchanged. The third field is read further down.
							if (Item[3].equals("0")) {
								mClient.mIsPrintUser = true;
							} else if(Item[3].equals("1")) {
								mClient.mIsPrintUser = false;
							}
							// For example, "NULL" gives an empty name, "/default/cube.gcode" gives
							// "cube" and "/sd/part.gcode" gives "/sd/part". Only the exact
							// "/default/" prefix is stripped, even though the test just looks for
							// "default" anywhere.
							if (Item[4].equals("NULL")) {
								mClient.mPrintName = "";
							} else {
								if (Item[4].contains("default")) {
									mClient.mPrintName = Item[4].replace("/default/", "").replace(".gcode", "");
								} else {
									mClient.mPrintName = Item[4].replace(".gcode", "");
								}
							}
							// Only "0" gives STATE_SD_FAIL. Every other value, including an unexpected
							// one, gives STATE_SD_OK.
							if (Item[2].equals("0")) {
								mClient.mSdCardState = Client.STATE_SD_FAIL;
							} else {
								mClient.mSdCardState = Client.STATE_SD_OK;
							}
                            // The same PrinterInfo object is filled and passed on every query, so
                            // a listener that keeps it sees later updates.
                            mPrintInfo.setmIsPausing(mClient.mIsPauseing);
                            mPrintInfo.setmIsPrinting(mClient.mIsPrinting);
                            mPrintInfo.setmPrintingStep(mClient.mPrintState);
                            mPrintInfo.setmOtherControlName(mOtherDevName);
                            mPrintInfo.setmSdCardState(mClient.mSdCardState);
                            mPrintInfo.setmPrintingFileName(mClient.mPrintName);

                            mOnNetworkConnectListener.onResponse(STATE_CONNECT_SUCCESS,mPrintInfo);
                        } catch (Exception e) {
							e.printStackTrace();
							// A timeout reply fails parsing and is reported as a timeout. Any
							// other reply that cannot be parsed is reported as STATE_CONNECT_FAIL
							// with no info.
							mOnNetworkConnectListener.onResponse(txt.contains("TIMEOUT")
									? STATE_TIME_OUT_ERROR : STATE_CONNECT_FAIL, null);
						}
					}
				});
			}
		});
	}

	public void disconnect() {
		sendM37DisconnDevice();
	}

	private void sendM37DisconnDevice() {
		// Only STATE_CONNECT_FAILED skips the send. Any other socket state still sends the
		// release, and the client is closed afterwards.
		if (mClient.mSocketState == Client.STATE_CONNECT_FAILED) return;

		// Cleared while the release is pending and set back to true once any reply arrives.
		mClient.mFlagLetIn = false;
		CommandInfo info = new CommandInfo("BEGCTL", "ENDCTL", "M37 S0 H" + mDeviceID, true, true);
		mClient.setCommandInfo(info);
		mClient.sendCommandInfo(TimeOut.MAIN_SEND_M37_DISCONN, new ISocketResponse() {
			@Override
			public void onSocketResponse(final String s) {
				// Every outcome ends in STATE_OFF_LINE with the socket closed.
				if (s.contains("BEGCTL1_DisConSucENDCTL")) {
					mClient.mThreePointsState = Client.STATE_OFF_LINE;
					mClient.mIsOutCon = false;
					mClient.close();
				} else if (s.equals("TIMEOUT")) {
					mClient.mThreePointsState = Client.STATE_OFF_LINE;
					mClient.close();
				} else if (s.contains("BEGCTL3_DisConFail_noENDCTL")) {
					mClient.mThreePointsState = Client.STATE_OFF_LINE;
					mClient.mIsOutCon = false;
					mClient.close();
				} else {
					mClient.mThreePointsState = Client.STATE_OFF_LINE;
					mClient.mIsOutCon = false;
					mClient.close();
				}
				mClient.mFlagLetIn = true;
				// Cleared here on every path, including the timeout branch that skips it above.
				mClient.mIsOutCon = false;
			}
		});
	}

	/**
	 * All five Wi-Fi methods share this field, and each overwrites it. A late reply to an earlier
	 * command is therefore delivered to the newest listener.
	 */
	private OnWifiConfigListener mOnWifiConfigListener;

	public interface OnWifiConfigListener {
		void onResponse(int state);
	}

	/**
	 * A rejected call reports through the listener passed in and does not store it. The SSID is
	 * appended to "M1000 S" exactly as given.
	 */
	public void tellPrinterLANSSID(String ssid, OnWifiConfigListener listener) {
		if (responseListener(listener)) return;

		mOnWifiConfigListener = listener;
		CommandInfo info = new CommandInfo("BEGPSF", "ENDPSF", "M1000 S" + ssid, true, false);
		mClient.setCommandInfo(info);
		mClient.sendCommandInfo(TimeOut.NETWORK_SEND_M1000, new ISocketResponse() {
			@Override
			public void onSocketResponse(final String txt) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The printer can still answer "printing" even though the cached flags
						// passed responseListener, because those flags change only when a status
						// query is parsed.
						if (txt.contains("BEGPSFPRINTINGENDPSF")) {
							mOnWifiConfigListener.onResponse(STATE_PRINTING_ERROR);
						} else if (txt.contains("BEGWIFSSIDENDWIF")) {
							mOnWifiConfigListener.onResponse(STATE_CONFIG_SUCCESS);
						} else if (txt.contains("TIMEOUT")) {
							mOnWifiConfigListener.onResponse(STATE_TIME_OUT_ERROR);
						}
					}
				});
			}
		});
	}


    /**
     * The password is appended to "M1001 S" exactly as given. Success is recognised only by
     * BEGWIFPASSENDWIF, and any other reply produces no callback.
     */
    public void tellPrinterLANPassword(String pwd, OnWifiConfigListener listener) {
        if (responseListener(listener)) return;

		mOnWifiConfigListener = listener;
		CommandInfo info = new CommandInfo("BEGWIF", "ENDWIF", "M1001 S" + pwd, true, false);
		mClient.setCommandInfo(info);
		mClient.sendCommandInfo(TimeOut.NETWORK_SEND_M1001, new ISocketResponse() {
			@Override
			public void onSocketResponse(final String txt) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (txt.contains("BEGPSFPRINTINGENDPSF")) {
							mOnWifiConfigListener.onResponse(STATE_PRINTING_ERROR);
						} else if (txt.contains("BEGWIFPASSENDWIF")) {
							mOnWifiConfigListener.onResponse(STATE_CONFIG_SUCCESS);
						} else if (txt.contains("TIMEOUT")) {
							mOnWifiConfigListener.onResponse(STATE_TIME_OUT_ERROR);
						}
					}
				});
			}
		});
	}

	/**
	 * Sends M1002. A BEGWIFSWBADENDWIF reply is reported as STATE_SSID_OR_PASSWORD_EMPTY rather
	 * than as a general failure.
	 */
	public void switchWifiAPMode2STAMode(OnWifiConfigListener listener) {
        if (responseListener(listener)) return;

        mOnWifiConfigListener = listener;
        CommandInfo info = new CommandInfo("BEGWIF", "ENDWIF", "M1002", true, false);
		mClient.setCommandInfo(info);
		mClient.sendCommandInfo(TimeOut.NETWORK_SEND_M1002, new ISocketResponse() {
			@Override
			public void onSocketResponse(final String txt) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (txt.contains("BEGPSFPRINTINGENDPSF")) {
							mOnWifiConfigListener.onResponse(STATE_PRINTING_ERROR);
						} else if (txt.contains("BEGWIFSWSTAENDWIF")) {
							mOnWifiConfigListener.onResponse(STATE_CONFIG_SUCCESS);
						} else if (txt.contains("BEGWIFSWBADENDWIF")) {
							mOnWifiConfigListener.onResponse(STATE_SSID_OR_PASSWORD_EMPTY);
						} else if (txt.contains("TIMEOUT")) {
							mOnWifiConfigListener.onResponse(STATE_TIME_OUT_ERROR);
						}
					}
				});
			}
		});
	}

	/**
	 * Sends M1003. Success is recognised only by BEGWIFSWAPENDWIF.
	 */
	public void switchWifiSTAMode2APMode(OnWifiConfigListener listener) {
        if (responseListener(listener)) return;

		mOnWifiConfigListener = listener;
		CommandInfo info = new CommandInfo("BEGWIF", "ENDWIF", "M1003", true, false);
		mClient.setCommandInfo(info);
		mClient.sendCommandInfo(TimeOut.NETWORK_SEND_M1003, new ISocketResponse() {
			@Override
			public void onSocketResponse(final String txt) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (txt.contains("BEGPSFPRINTINGENDPSF")) {
							mOnWifiConfigListener.onResponse(STATE_PRINTING_ERROR);
						} else if (txt.contains("BEGWIFSWAPENDWIF")) {
							mOnWifiConfigListener.onResponse(STATE_CONFIG_SUCCESS);
						} else if (txt.contains("TIMEOUT")) {
							mOnWifiConfigListener.onResponse(STATE_TIME_OUT_ERROR);
						}
					}
				});
			}
		});
	}

	/**
	 * Sends M1005. Each of the three mode replies maps to its own code. Unlike the other Wi-Fi
	 * methods, there is no printing branch.
	 */
	public void getTheWifiMode(final OnWifiConfigListener listener) {
        if (responseListener(listener)) return;

		mOnWifiConfigListener = listener;
		CommandInfo info = new CommandInfo("BEGWIF", "ENDWIF", "M1005", true, false);
		mClient.setCommandInfo(info);
		mClient.sendCommandInfo(TimeOut.NETWORK_SEND_M1005, new ISocketResponse() {
			@Override
			public void onSocketResponse(final String txt) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (txt.contains("BEGWIFMDAPENDWIF")) {
							mOnWifiConfigListener.onResponse(STATE_AP_MODE);
						} else if (txt.contains("BEGWIFMDSTAENDWIF")) {
							mOnWifiConfigListener.onResponse(STATE_STA_MODE);
						} else if (txt.contains("BEGWIFMDADHOCENDWIF")) {
							mOnWifiConfigListener.onResponse(STATE_ADHOC_MODE);
						} else if (txt.contains("TIMEOUT")) {
							mOnWifiConfigListener.onResponse(STATE_TIME_OUT_ERROR);
						}
					}
				});
			}
		});
	}

    /**
     * 判断是否可以配置
     */
    private boolean responseListener(OnWifiConfigListener listener) {
        // The checks run in order and only the first failure is reported, synchronously on the
        // caller's thread. For example, an on-line client that is both printing and paused gets
        // STATE_PRINTING_ERROR only. A true result tells the caller to send nothing.
        if (mClient.mThreePointsState != Client.STATE_ON_LINE) {
            listener.onResponse(STATE_DISCONNECT_ERROR);
            return true;
        }
        if (mClient.mIsPrinting) {
            listener.onResponse(STATE_PRINTING_ERROR);
            return true;
        }

        if (mClient.mIsPauseing) {
            listener.onResponse(STATE_SUSPENDING_ERROR);
            return true;
        }
        return false;
    }

}
