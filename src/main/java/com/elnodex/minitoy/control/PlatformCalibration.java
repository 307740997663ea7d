/*
 * Runs a platform leveling sequence by sending text commands through the shared Client and turning
 * framed replies into state codes for listener callbacks. Start reads the temperature with M36; at
 * 75 or below it reads the saved value with M851, prepares with M5, then reads the current value
 * with M854. Up and down move Z by 0.05 and read M854 again, save sends M6 and then refreshes the
 * saved value with M851, and cancel sends M9. All five public actions share one mIsPreparing lock,
 * which is set when M5, M6 or M9 is sent, and each action is refused with STATE_PLATFORM_MOVING
 * while it holds.
 */
package com.elnodex.minitoy.control;

import android.app.Activity;

import com.elnodex.minitoy.bean.CommandInfo;
import com.elnodex.minitoy.golbals.TimeOut;
import com.elnodex.minitoy.sockets.Client;
import com.elnodex.minitoy.sockets.interfaces.ISocketResponse;
import com.elnodex.minitoy.utils.SharfUtils;

/**
 * Each command handler runs from the Client's response callback. All handlers that act, except the
 * success path of M851, post their work to the Activity's UI thread before touching fields or
 * listeners, so listeners are normally called there.
 */
public class PlatformCalibration {
    /** 校平完成成功 */
    public static final int STATE_FINISH_SUCCESS = 10;
    /** 超时报错 */
    public static final int STATE_TIME_OUT_ERROR = 11;
    /** 超温报错 */
    public static final int STATE_OVER_TEMPERATURE_ERROR = 12;
    /** 准备就绪 */
    public static final int STATE_READY = 13;
    /** 开始校平 */
    public static final int STATE_START_CALIBRATION = 14;
    /** 打印终止报错 */
    public static final int STATE_PRINTING_ERROR = 50;
    /** 暂停终止报错 */
    public static final int STATE_SUSPENDING_ERROR = 51;
    /** 未连接终止报错 */
    public static final int STATE_DISCONNECT_ERROR = 52;
    /** 正在校平终止报错 */
    public static final int STATE_PLATFORM_MOVING = 53;

    /**
     * The one Client used for every command. Its fields mThreePointsState, mIsPrinting and
     * mIsPauseing drive the guards of each public action.
     */
    private Client mClient;
    private Activity mActivity;
    /**
     * Last temperature parsed from an M36 reply. Up and down recheck the temperature only when
     * this is above 75, so before any reading, while it is still 0, they move at once.
     */
    private float mTemperature = 0;
    /**
     * True after upCalibration and false after downCalibration. It picks which of the two
     * listeners receives M854 readings, M854 timeouts and temperature-check errors.
     */
    private boolean mIsClickUp = false;
    /** 当前值 */
    private float mCurrentValue = 0;
    /** 保存的值 */
    private float mSavedValue = 0;
    // 判断此次是否是启动校平
    private boolean mIsStartCalibration = true;
    /** 是否正在准备校平中 */
    private boolean mIsPreparing = false;

    /**
     * mClient is always null at this point, so every instance fetches Client.getInstance, and the
     * lock starts released.
     */
    public PlatformCalibration(Activity activity) {
        this.mActivity = activity;
        if (mClient == null) {
            mClient = Client.getInstance(activity);
        }
        mIsPreparing = false;
    }

    /**
     * @Name: checkTemperature
     * @Description: 发送命令 M36(获取当前温度)
     */
    protected void checkTemperature() {
        // The reply is expected framed by BEGTMP and ENDTMP, which the handler strips before
        // parsing.
        CommandInfo info = new CommandInfo("BEGTMP", "ENDTMP", "M36", true,
                false);
        mClient.setCommandInfo(info);
        mClient.sendCommandInfo(TimeOut.SETTING_SEND_M36,
                new ISocketResponse() {

            @Override
            public void onSocketResponse(final String response) {
                // Handling moves to the UI thread, so the mTemperature update and the listener
                // calls happen there.
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // The body is split on "/" and only the first field is read as the
                            // temperature. A timeout or a reply that does not parse is reported as a
                            // timeout, to the same listeners as an over-temperature error.
                            String[] array = response
                                    .replace("BEGTMP", "").replace("ENDTMP", "").split("/");
                            // For a reply BEGTMP25.0/60.0ENDTMP the markers are removed, the split
                            // gives 25.0 and 60.0, and 25.0 is kept; it passes the limit, so M851
                            // follows.
                            float temperature = Float
                                    .parseFloat(array[0]);
                            mTemperature = temperature;
                            // The limit is strictly above 75, so exactly 75 passes.
                            if (temperature > 75) {
                                notifyCheckTemperatureError(STATE_OVER_TEMPERATURE_ERROR, temperature);
                            } else {
                                // Marks this as a start run so that the M851 reply continues into
                                // M5. The same happens when up or down triggered the check, so a
                                // passing reading there leads into the prepare sequence rather
                                // than into the move.
                                mIsStartCalibration = true;
                                sendM851QueryLeve();
                            }
                        } catch (Exception e) {
                            notifyCheckTemperatureError(STATE_TIME_OUT_ERROR, 0);
                        }
                    }
                });

            }
        });
    }

    /**
     * An error of the temperature check goes to whichever of up or down last fired, and also to
     * the start listener whenever one has ever been set, since that field is never cleared.
     */
    private void notifyCheckTemperatureError(int state, float temperature) {
        if (mIsClickUp) {
            if (mOnUpCalibrationListener != null) {
                mOnUpCalibrationListener.onResponse(state, temperature, 0, 0);
            }
        } else {
            if (mOnDownCalibrationListener != null) {
                mOnDownCalibrationListener.onResponse(state, temperature, 0, 0);
            }
        }
        if (mOnStartCalibrationListener != null) {
            mOnStartCalibrationListener.onResponse(state, temperature);
        }
    }

    /**
     * @Name: clickCalUp
     * @Description: "↑" 点击操作 ①移动距离为0.05mm ②移动方向向上
     * 接着调M854,获取新的校平值
     */
    private void clickCalUp() {// 点击↑
        // G91 sets relative moves, G1 Z-0.05 F1000 moves Z by -0.05 at feed rate 1000, and G90
        // returns to absolute mode; the reply to this command is ignored.
        CommandInfo info = new CommandInfo("", "", "G91\r\nG1 Z-0.05 F1000\r\nG90",
                true, false);
        mClient.setCommandInfo(info);
        mClient.sendCommandInfo(TimeOut.SETTING_SEND_G90_UP,
                new ISocketResponse() {
                    @Override
                    public void onSocketResponse(String response) {
                    }
                });

        // Blocks the calling thread for 10 ms between sending the move and replacing the client's
        // command info with M854. An interrupt is only printed, and the read still goes out.
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        sendM854GetCurrentLev();
    }

    /**
     * Mirror of clickCalUp that moves Z by +0.05. Because it is protected, a direct call skips the
     * guards and the temperature check of downCalibration.
     */
    protected void clickCalDown() {
        CommandInfo info = new CommandInfo("", "", "G91\r\nG1 Z0.05 F1000\r\nG90",
                true, false);
        mClient.setCommandInfo(info);
        mClient.sendCommandInfo(TimeOut.SETTING_SEND_G90_DOWN,
                new ISocketResponse() {
                    @Override
                    public void onSocketResponse(String response) {
                    }
                });
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        sendM854GetCurrentLev();
    }

    /**
     * @Name: sendM854GetCurrentLev
     * @Description: 发送命令 M854(实时获取校平值)
     */
    private void sendM854GetCurrentLev() {
        // The reply is framed by BEGZSO and ENDZSO. The handler acts only on framed replies and on
        // an exact TIMEOUT, and ignores anything else.
        CommandInfo info = new CommandInfo("BEGZSO", "ENDZSO", "M854", true,
                true);
        mClient.setCommandInfo(info);
        mClient.sendCommandInfo(TimeOut.SETTING_SEND_M854,
                new ISocketResponse() {
                    @Override
                    public void onSocketResponse(final String response) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (response.startsWith("BEGZSO")
                                        && response.endsWith("ENDZSO")) {
                                    try {
                                        // The shown value is 8 minus the reported number plus 0.5,
                                        // rounded to two decimals. For BEGZSO7.25ENDZSO that is 8
                                        // - 7.25 + 0.5 = 1.25. For 7.333 it is 1.167, and
                                        // Math.round(116.7) = 117 gives 1.17. A framed reply whose
                                        // body does not parse is dropped without a callback.
                                        float value = 8
                                                - Float
                                                .parseFloat(response
                                                        .replace(
                                                                "BEGZSO",
                                                                "")
                                                        .replace(
                                                                "ENDZSO",
                                                                ""))
                                                + 0.5f;
                                        mCurrentValue = Math
                                                .round(value * 100) / 100f;
                                        // Only one listener receives each reading. After
                                        // startCalibration, mIsClickUp still holds its last value,
                                        // which is false before any up press, so the first reading
                                        // after M5 goes to the down listener.
                                        if (mIsClickUp) {
                                            if (mOnUpCalibrationListener != null) {
                                                mOnUpCalibrationListener
                                                        .onResponse(
                                                                STATE_START_CALIBRATION,
                                                                0,
                                                                mCurrentValue,
                                                                mSavedValue);
                                            }
                                        } else {
                                            if (mOnDownCalibrationListener != null) {
                                                mOnDownCalibrationListener
                                                        .onResponse(
                                                                STATE_START_CALIBRATION,
                                                                0,
                                                                mCurrentValue,
                                                                mSavedValue);
                                            }
                                        }
                                    } catch (Exception e) {
                                    }
                                } else if (response.equals("TIMEOUT")) {
                                    // 超时报错
                                    if (mIsClickUp) {
                                        // On timeout the temperature, current value and saved
                                        // value are all passed as 0.
                                        if (mOnUpCalibrationListener != null) {
                                            mOnUpCalibrationListener
                                                    .onResponse(STATE_TIME_OUT_ERROR,
                                                            0, 0, 0);
                                        }
                                    } else {
                                        if (mOnDownCalibrationListener != null) {
                                            mOnDownCalibrationListener
                                                    .onResponse(STATE_TIME_OUT_ERROR,
                                                            0, 0, 0);
                                        }
                                    }
                                }
                            }
                        });
                    }
                });
    }

    /**
     * @Name: cancelCalibration
     * @Description: 点击撤销校平按钮
     * (STATE_DISCONNECT_ERROR, STATE_PRINTING_ERROR, STATE_SUSPENDING_ERROR,
     * STATE_PLATFORM_MOVING)
     */
    public void cancelCalibration(OnFinishCalibrationListener listener) {
        // The guards run in a fixed order and report only the first failure: a three-points state
        // other than STATE_ON_LINE, printing, paused, then an M5, M6 or M9 still running. The
        // first three clear mIsPreparing. The last leaves it set so the running command keeps the
        // lock.
        if (mClient.mThreePointsState != Client.STATE_ON_LINE) {
            listener.onResponse(STATE_DISCONNECT_ERROR);
            mIsPreparing = false;
            return;
        }
        if (mClient.mIsPrinting) {
            listener.onResponse(STATE_PRINTING_ERROR);
            mIsPreparing = false;
            return;
        }
        if (mClient.mIsPauseing) {
            listener.onResponse(STATE_SUSPENDING_ERROR);
            mIsPreparing = false;
            return;
        }
        if (mIsPreparing) {
            listener.onResponse(STATE_PLATFORM_MOVING);
            return;
        }
        // The listener is replaced on each accepted call, and replies to an earlier M9 are
        // delivered to the newest one because the field is read when each reply arrives.
        mOnCancelListener = listener;
        clickCancel();
    }

    /**
     * @Name: clickCancel
     * @Description: 点击撤销校平按钮 发送M9
     */
    private void clickCancel() {
        // The lock is taken before sending, so any other action, including a second cancel, gets
        // STATE_PLATFORM_MOVING until a printing, finished or timeout reply.
        mIsPreparing = true;
        CommandInfo info = new CommandInfo("BEGLEV", "ENDLEV", "M9", true,
                true);
        mClient.setCommandInfo(info);
        mClient.sendCommandInfo(TimeOut.SETTING_SEND_M9,
                new ISocketResponse() {
                    @Override
                    public void onSocketResponse(final String response) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 正在打印中
                                if (response.contains("BEGLEVPRINTINGENDLEV")) {
                                    if (mOnCancelListener != null) {
                                        mOnCancelListener.onResponse(STATE_PRINTING_ERROR);
                                    }
                                    mIsPreparing = false;
                                    // 平台移动中
                                } else if (response.contains("BEGLEVSTSTORENDLEV")) {
                                    mIsPreparing = true;
                                    // A moving reply keeps the lock held and resets the client's
                                    // time count under the M9 timeout key each time it arrives.
                                    mClient.resetTimeCount(TimeOut.SETTING_SEND_M9);
                                    if (mOnCancelListener != null) {
                                        mOnCancelListener.onResponse(STATE_PLATFORM_MOVING);
                                    }
                                    // 撤销完成
                                } else if (response.contains("BEGLEVENSTORENDLEV")) {
                                    mIsPreparing = false;
                                    if (mOnCancelListener != null) {
                                        mOnCancelListener.onResponse(STATE_FINISH_SUCCESS);
                                    }
                                    // 超时报错
                                } else if (response.contains("TIMEOUT")) {
                                    mIsPreparing = false;
                                    if (mOnCancelListener != null) {
                                        mOnCancelListener.onResponse(STATE_TIME_OUT_ERROR);
                                    }
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Set only by cancelCalibration and never cleared.
     */
    OnFinishCalibrationListener mOnCancelListener;

    public interface OnFinishCalibrationListener {
        /**
         * 各种事件回调
         * (PlatformCalibration.STATE_PRINTING_ERROR, PlatformCalibration.STATE_SUSPENDING_ERROR
         * , PlatformCalibration.STATE_PLATFORM_MOVING, PlatformCalibration.STATE_FINISH_SUCCESS
         * , PlatformCalibration.STATE_TIME_OUT_ERROR)
         * @param state
         */
        void onResponse(int state);
    }

    /**
     * @Name: saveCalibration
     * @Description: 保存校平
     */
    public void saveCalibration(OnFinishCalibrationListener listener) {
        // The same guards run in the same order as in cancelCalibration, and they report through
        // the save listener.
        if (mClient.mThreePointsState != Client.STATE_ON_LINE) {
            listener.onResponse(STATE_DISCONNECT_ERROR);
            mIsPreparing = false;
            return;
        }
        if (mClient.mIsPrinting) {
            listener.onResponse(STATE_PRINTING_ERROR);
            mIsPreparing = false;
            return;
        }
        if (mClient.mIsPauseing) {
            listener.onResponse(STATE_SUSPENDING_ERROR);
            mIsPreparing = false;
            return;
        }
        if (mIsPreparing) {
            listener.onResponse(STATE_PLATFORM_MOVING);
            return;
        }
        mOnSaveListener = listener;
        clickSaveCalDevice();
    }

    /**
     * @Name: clickSaveCalDevice
     * @Description: 点击保存校平按钮 发送M6
     */
    private void clickSaveCalDevice() {
        // As with M9, the lock is taken before M6 goes out.
        mIsPreparing = true;
        CommandInfo info = new CommandInfo("BEGLEV", "ENDLEV", "M6", true,
                true);
        mClient.setCommandInfo(info);
        mClient.sendCommandInfo(TimeOut.SETTING_SEND_M6,
                new ISocketResponse() {
                    @Override
                    public void onSocketResponse(final String response) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 正在打印中
                                if (response.contains("BEGLEVPRINTINGENDLEV")) {
                                    if (mOnSaveListener != null) {
                                        mOnSaveListener.onResponse(STATE_PRINTING_ERROR);
                                    }
                                    mIsPreparing = false;
                                    // 平台移动中
                                } else if (response.contains("BEGLEVSTSTORENDLEV")) {
                                    // A moving reply resets the time count under the M6 key and
                                    // leaves the lock held.
                                    mClient.resetTimeCount(TimeOut.SETTING_SEND_M6);
                                    if (mOnSaveListener != null) {
                                        mOnSaveListener.onResponse(STATE_PLATFORM_MOVING);
                                    }
                                    mIsPreparing = true;
                                    // 保存完成
                                } else if (response.contains("BEGLEVENSTORENDLEV")) {
                                    // Clearing mIsStartCalibration makes the M851 reply refresh
                                    // mSavedValue and its stored copy without starting M5.
                                    // STATE_FINISH_SUCCESS is reported right after M851 is sent,
                                    // not after its reply is handled.
                                    mIsStartCalibration = false;
                                    sendM851QueryLeve();
                                    if (mOnSaveListener != null) {
                                        mOnSaveListener.onResponse(STATE_FINISH_SUCCESS);
                                    }
                                    mIsPreparing = false;
                                    // 超时报错
                                } else if (response.contains("TIMEOUT")) {
                                    if (mOnSaveListener != null) {
                                        mOnSaveListener.onResponse(STATE_TIME_OUT_ERROR);
                                    }
                                    mIsPreparing = false;
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Set only by saveCalibration and never cleared.
     */
    OnFinishCalibrationListener mOnSaveListener;

    /**
     * @Name: sendM851QueryLeve
     * @Description: 发送M851，查询保存的校平值
     */
    private void sendM851QueryLeve() {
        // The reply is framed by BEGZPO and ENDZPO.
        CommandInfo info = new CommandInfo("BEGZPO", "ENDZPO", "M851", true,
                true);
        mClient.setCommandInfo(info);
        mClient.sendCommandInfo(TimeOut.SETTING_SEND_M851,
                new ISocketResponse() {

                    @Override
                    public void onSocketResponse(String response) {
                        // Unlike the other handlers, this one runs on the callback's own thread.
                        // The mSavedValue update, the stored copy and the M5 send all happen
                        // there, and only the timeout report is posted to the UI thread.
                        if (response.startsWith("BEGZPO")
                                && response.endsWith("ENDZPO")) {
                            // Uses the same conversion as M854 but without the two-decimal
                            // rounding, so BEGZPO7.2ENDZPO gives 8 - 7.2 + 0.5, about 1.3.
                            mSavedValue = 8
                                    - Float.parseFloat(response.replace(
                                    "BEGZPO", "").replace("ENDZPO",
                                    ""))
                                    + 0.5f;
                            // The saved value is also persisted through SharfUtils under the key
                            // LEVE_SAVE.
                            SharfUtils.setFloat(mActivity, "LEVE_SAVE",
                                    mSavedValue);
                            // Only the start path continues to M5; after a save the sequence ends
                            // here.
                            if (mIsStartCalibration) {
                                sendM5ToPreparingCal();
                            }
                        } else if (response.contains("TIMEOUT") && mIsStartCalibration) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mOnStartCalibrationListener != null) {
                                        mOnStartCalibrationListener.onResponse(STATE_TIME_OUT_ERROR, 0);
                                    }
                                }
                            });
                        }
                    }
                });
    }

    /**
     * @Name: upCalibration
     * @Description: 点击"↑" (STATE_DISCONNECT_ERROR, STATE_PRINTING_ERROR, STATE_SUSPENDING_ERROR, STATE_PLATFORM_MOVING)
     */
    public void upCalibration(OnUpCalibrationListener listener) {
        // Each guard reports through the given listener with every value set to 0, and a refused
        // listener is not stored.
        if (mClient.mThreePointsState != Client.STATE_ON_LINE) {
            listener.onResponse(STATE_DISCONNECT_ERROR, 0, 0, 0);
            mIsPreparing = false;
            return;
        }
        if (mClient.mIsPrinting) {
            listener.onResponse(STATE_PRINTING_ERROR, 0, 0, 0);
            mIsPreparing = false;
            return;
        }
        if (mClient.mIsPauseing) {
            listener.onResponse(STATE_SUSPENDING_ERROR, 0, 0, 0);
            mIsPreparing = false;
            return;
        }
        if (mIsPreparing) {
            listener.onResponse(STATE_PLATFORM_MOVING, 0, 0, 0);
            return;
        }
        // The listener and the direction are set before the temperature check, so that check's
        // errors reach this listener.
        mOnUpCalibrationListener = listener;
        mIsClickUp = true;
        // For example, a last reading of 80 sends M36 again instead of moving. If the new reading
        // is 70, the flow runs M851 and M5, and no move is sent for this press.
        if (mTemperature > 75) {
            checkTemperature();
            return;
        }
        clickCalUp();
    }

    /**
     * Receives readings and errors while mIsClickUp is true, and is replaced on each accepted up
     * press.
     */
    OnUpCalibrationListener mOnUpCalibrationListener;

    /**
     * temperature is filled only by a temperature-check error, and is 0 when that check times out.
     * currentValue and savedValue are filled only with STATE_START_CALIBRATION. All other values
     * are 0.
     */
    public interface OnUpCalibrationListener {
        /**
         * 各种事件回调
         * (STATE_OVER_TEMPERATURE_ERROR, STATE_START_CALIBRATION,
         * STATE_TIME_OUT_ERROR, STATE_PRINTING_ERROR, STATE_SUSPENDING_ERROR
         * , STATE_PLATFORM_MOVING)
         */
        void onResponse(int state, float temperature, float currentValue,
                        float savedValue);
    }

    /**
     * Receives readings and errors while mIsClickUp is false, which is also the case before any up
     * press.
     */
    OnDownCalibrationListener mOnDownCalibrationListener;

    /**
     * Has the same callback shape and the same meaning as OnUpCalibrationListener, but is a
     * separate type.
     */
    public interface OnDownCalibrationListener {
        /**
         * 各种事件回调
         * (STATE_OVER_TEMPERATURE_ERROR, STATE_START_CALIBRATION,
         * STATE_TIME_OUT_ERROR, STATE_PRINTING_ERROR, STATE_SUSPENDING_ERROR
         * , STATE_PLATFORM_MOVING)
         */
        void onResponse(int state, float temperature, float currentValue,
                        float savedValue);
    }

    /**
     * @Name: downCalibration
     * @Description: 点击"↓" (STATE_DISCONNECT_ERROR, STATE_PRINTING_ERROR, STATE_SUSPENDING_ERROR, STATE_PLATFORM_MOVING)
     */
    public void downCalibration(OnDownCalibrationListener listener) {
        // Same guards, in the same order, as upCalibration.
        if (mClient.mThreePointsState != Client.STATE_ON_LINE) {
            listener.onResponse(STATE_DISCONNECT_ERROR, 0, 0, 0);
            mIsPreparing = false;
            return;
        }
        if (mClient.mIsPrinting) {
            listener.onResponse(STATE_PRINTING_ERROR, 0, 0, 0);
            mIsPreparing = false;
            return;
        }
        if (mClient.mIsPauseing) {
            listener.onResponse(STATE_SUSPENDING_ERROR, 0, 0, 0);
            mIsPreparing = false;
            return;
        }
        if (mIsPreparing) {
            listener.onResponse(STATE_PLATFORM_MOVING, 0, 0, 0);
            return;
        }
        mOnDownCalibrationListener = listener;
        mIsClickUp = false;
        // Same temperature rule as upCalibration: a recheck runs only when the last reading is
        // above 75.
        if (mTemperature > 75) {
            checkTemperature();
            return;
        }
        clickCalDown();
    }

    /**
     * @Name: startCalibration
     * @Description: 开始校平 (STATE_DISCONNECT_ERROR, STATE_PRINTING_ERROR, STATE_SUSPENDING_ERROR, STATE_PLATFORM_MOVING)
     */
    public void startCalibration(OnStartCalibrationListener listener) {
        // Same guards again, each reported with temperature 0.
        if (mClient.mThreePointsState != Client.STATE_ON_LINE) {
            listener.onResponse(STATE_DISCONNECT_ERROR, 0);
            mIsPreparing = false;
            return;
        }
        if (mClient.mIsPrinting) {
            listener.onResponse(STATE_PRINTING_ERROR, 0);
            mIsPreparing = false;
            return;
        }
        if (mClient.mIsPauseing) {
            listener.onResponse(STATE_SUSPENDING_ERROR, 0);
            mIsPreparing = false;
            return;
        }
        if (mIsPreparing) {
            listener.onResponse(STATE_PLATFORM_MOVING, 0);
            return;
        }
        mOnStartCalibrationListener = listener;
        // Unlike up and down, start always reads the temperature, whatever mTemperature holds.
        checkTemperature();
    }

    /**
     * Besides temperature-check errors, it receives M5 progress, M5 results and M851 timeouts on
     * the start path. Unlike the other listener fields, it is private.
     */
    private OnStartCalibrationListener mOnStartCalibrationListener;

    /**
     * temperature carries the reading only with STATE_OVER_TEMPERATURE_ERROR; every other state
     * passes 0.
     */
    public interface OnStartCalibrationListener {
        /**
         * 各种事件回调
         * (STATE_OVER_TEMPERATURE_ERROR, STATE_READY,
         * STATE_TIME_OUT_ERROR, STATE_PRINTING_ERROR, STATE_PLATFORM_MOVING)
         */
        void onResponse(int state, float temperature);
    }

    /**
     * @Name: sendM5ToPreparingCal
     * @Description: 发送M5（准备校平）
     */
    private void sendM5ToPreparingCal() {
        // This is set before M5 goes out, which locks the other actions until a final reply.
        mIsPreparing = true;
        // The reply is framed by BEGLEV and ENDLEV like those of M6 and M9, but it uses its own
        // warm-up progress and done markers.
        CommandInfo info = new CommandInfo("BEGLEV", "ENDLEV", "M5", true, true);
        mClient.setCommandInfo(info);
        mClient.sendCommandInfo(TimeOut.SETTING_SEND_M5, new ISocketResponse() {
            @Override
            public void onSocketResponse(final String response) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 准备校平，正在打印中
                        if (response.contains("BEGLEVPRINTINGENDLEV")) {
                            if (mOnStartCalibrationListener != null) {
                                mOnStartCalibrationListener.onResponse(STATE_PRINTING_ERROR, 0);
                            }
                            mIsPreparing = false;
                            // 正在准备
                        } else if (response.contains("BEGLEVWARMUPBENDLEV")) {
                            // A warm-up progress reply resets the time count under the M5 key and
                            // leaves the lock held.
                            mClient.resetTimeCount(TimeOut.SETTING_SEND_M5);
                            if (mOnStartCalibrationListener != null) {
                                mOnStartCalibrationListener.onResponse(STATE_PLATFORM_MOVING, 0);
                            }
                            // 准备完成
                        } else if (response.contains("BEGLEVWARMUPEENDLEV")) {
                            // The lock is released here only when a start listener is set. M854 is
                            // then sent for the first reading in either case.
                            if (mOnStartCalibrationListener != null) {
                                mOnStartCalibrationListener.onResponse(STATE_READY, 0);
                                mIsPreparing = false;
                            }
                            sendM854GetCurrentLev();
                            // 超时报错
                        } else if (response.contains("TIMEOUT")) {
                            if (mOnStartCalibrationListener != null) {
                                mOnStartCalibrationListener.onResponse(STATE_TIME_OUT_ERROR, 0);
                            }
                            mIsPreparing = false;
                        }
                    }
                });
            }
        });
    }
}
