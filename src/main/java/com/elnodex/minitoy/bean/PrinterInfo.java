/*
 * Holds a snapshot of printer status in mutable fields with plain getters and setters: current and
 * target temperature, pause and print flags, the current print step, card state, the name of the
 * file being printed and one further name. The int constants group card states at 10 to 13,
 * printer states at 30 to 33 and print steps from 1. The setters accept any int and check nothing
 * against these constants. A holder of this object must therefore keep stored values within those
 * sets itself.
 */
package com.elnodex.minitoy.bean;

//该类储存打印机的数据状态
public class PrinterInfo {

    //SD卡状态
    public static final int STATE_SD_OK = 10;
    public static final int STATE_SD_INIT_FAIL = 11;
    public static final int STATE_SD_REMOVE = 12;
    public static final int STATE_SD_FAIL = 13;

    //打印机状态
    public static final int STATE_PRINT_HEATING = 30;//预热
    public static final int STATE_PRINT_LEVING = 31;//调平
    public static final int STATE_PRINT_PRINTING = 32;//打印中
    public static final int STATE_PRINT_NONE = 33;//空闲状态
    
    //当前温度
    private float mCurrentTemperature;
    //目标温度
    private float mTargetTemperature;
    //是否暂停
    private boolean mIsPausing = false;
    //是否正在打印
    private boolean mIsPrinting = false;
    //正在打印的步骤
    public static final int PRINTING_STEP_HEATING = 1;
    public static final int PRINTING_STEP_ = 2;
    /**
     * Meant to hold a PRINTING_STEP_ value, but it defaults to 0, which matches none of them,
     * until setmPrintingStep is called.
     */
    private int mPrintingStep;
    /**
     * Defaults to 0, which lies outside the 10 to 13 card-state range, until setmSdCardState is
     * called.
     */
    private int mSdCardState; //TF卡状态
    /**
     * Null until set, and nothing in this class clears it when mIsPrinting goes back to false, so
     * it can keep an earlier name.
     */
    private String mPrintingFileName;//正在打印的文件名
    private String mOtherControlName;

    public float getmCurrentTemperature() {
        return mCurrentTemperature;
    }

    public void setmCurrentTemperature(float mCurrentTemperature) {
        this.mCurrentTemperature = mCurrentTemperature;
    }

    public float getmTargetTemperature() {
        return mTargetTemperature;
    }

    public void setmTargetTemperature(float mTargetTemperature) {
        this.mTargetTemperature = mTargetTemperature;
    }

    public boolean ismIsPausing() {
        return mIsPausing;
    }

    public void setmIsPausing(boolean mIsPausing) {
        this.mIsPausing = mIsPausing;
    }

    public boolean ismIsPrinting() {
        return mIsPrinting;
    }

    public void setmIsPrinting(boolean mIsPrinting) {
        this.mIsPrinting = mIsPrinting;
    }

    public int getmPrintingStep() {
        return mPrintingStep;
    }

    public void setmPrintingStep(int mPrintingStep) {
        this.mPrintingStep = mPrintingStep;
    }

    public int getmSdCardState() {
        return mSdCardState;
    }

    public void setmSdCardState(int mSdCardState) {
        this.mSdCardState = mSdCardState;
    }

    public String getmPrintingFileName() {
        return mPrintingFileName;
    }

    public void setmPrintingFileName(String mPrintingFileName) {
        this.mPrintingFileName = mPrintingFileName;
    }

    public String getmOtherControlName() {
        return mOtherControlName;
    }

    public void setmOtherControlName(String mOtherControlName) {
        this.mOtherControlName = mOtherControlName;
    }
}
