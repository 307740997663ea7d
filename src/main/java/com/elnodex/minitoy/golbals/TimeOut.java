/*
 * Gives the wait limit for each command as a multiple of a single step; callers pass these values
 * as the first argument of Client.sendCommandInfo, as FileTransfer does with the M28 and M29
 * values.
 */
package com.elnodex.minitoy.golbals;

public class TimeOut {
    /**
     * Every limit below is this step times a factor, so changing it scales them all together; as
     * constant expressions the results are inlined into callers, which must be rebuilt to pick up
     * a change.
     */
    private static final int MIN_STEP = 5;
    public static final int MAIN_SEND_M37_CONN = (MIN_STEP * 6);
    public static final int MAIN_SEND_M37_LOGOUT = (MIN_STEP * 2);
    public static final int MAIN_SEND_M37_DISCONN = (MIN_STEP * 2);
    public static final int MAIN_SEND_M68 = MIN_STEP * 1;
    /**
     * Example: 5 * 36 gives 180, the longest limit here, shared with MAIN_SEND_M43.
     */
    public static final int MAIN_SEND_M851 = MIN_STEP * 36;

    /*
        network info get/set.
     */
    public static final int NETWORK_SEND_M1005 = MIN_STEP * 1;
    public static final int NETWORK_SEND_M1004 = MIN_STEP * 1;
    public static final int NETWORK_SEND_M1000 = MIN_STEP * 1;
    public static final int NETWORK_SEND_M1001 = MIN_STEP * 1;
    public static final int NETWORK_SEND_M1002 = MIN_STEP * 1;
    public static final int NETWORK_SEND_M1003 = MIN_STEP * 1;

    /*
        print command.
     */
    public static final int PRINT_SEND_M26 = MIN_STEP * 1;
    public static final int PRINT_SEND_M25 = MIN_STEP * 6;
    public static final int PRINT_SEND_M24 = MIN_STEP * 1;
    public static final int PRINT_SEND_M35 = MIN_STEP * 1;
    public static final int PRINT_SEND_M0 = MIN_STEP * 12;

    /*
        device setting.
     */
    public static final int SETTING_SEND_G27 = MIN_STEP * 30;
    public static final int SETTING_SEND_M5 = MIN_STEP * 10;
    public static final int SETTING_SEND_M9 = MIN_STEP * 10;
    public static final int SETTING_SEND_M6 = MIN_STEP * 10;
    public static final int SETTING_SEND_G90_DOWN = MIN_STEP * 1;
    public static final int SETTING_SEND_G90_UP = MIN_STEP * 1;
    public static final int SETTING_SEND_M36 = MIN_STEP * 1;
    public static final int SETTING_SEND_G91 = MIN_STEP * 1;
    public static final int SETTING_SEND_M854 = MIN_STEP * 1;
    /**
     * Only 5, against 180 for MAIN_SEND_M851 above; the two names carry separate limits for the
     * same command text.
     */
    public static final int SETTING_SEND_M851 = MIN_STEP * 1;

    /*
        load material.
     */
    public static final int MAIN_SEND_M45 = MIN_STEP * 2;
    public static final int MAIN_SEND_M43 = MIN_STEP * 36;
    public static final int MAIN_SEND_M599 = MIN_STEP * 3;
    public static final int MAIN_SEND_M598 = MIN_STEP * 26;
    public static final int MAIN_SEND_M596 = MIN_STEP * 2;
    public static final int MAIN_SEND_M113_S210 = MIN_STEP * 2;

    /*
        Hot
     */
    public static final int MAIN_SEND_M108 = MIN_STEP * 1;

    /*
        File transfer
     */
    public static final int FILE_TRANSFER_M28 = MIN_STEP * 1;
    /**
     * M28 and M29 both wait one step, 5.
     */
    public static final int FILE_STOP_TRANSFER_M29 = MIN_STEP * 1;

    /*
        single update cmd.
     */
    public static final int DECODE_SEND_M33_PNG = MIN_STEP * 2;
    public static final int DECODE_SEND_M33_TXT = MIN_STEP * 2;
}
