/*
 * Static accessors that keep the app's session and device settings in the shared store behind
 * ActivityHelper, each value under its own fixed string key. Any screen can write a value and a
 * later one can read it back. Strings, ints and booleans each go through matching typed put and
 * get calls. The code and time-left values are saved together with a save time, and the readers
 * subtract the time elapsed since then. Each reader must therefore be paired with the refresh
 * method that wrote the same keys.
 */
package com.mivador.acsysmobile.utils;

import android.text.TextUtils;

import com.mivador.acsysmobile.data.CGSCode;
import com.mivador.acsysmobile.data.CGSCodeList;
import com.mivador.common.utils.ActivityHelper;
import com.mivador.common.utils.NetworkUtils;
import com.alibaba.fastjson.JSON;

public class AppContext {

    public static String getServerId() {
        return ActivityHelper.getInstance().getShareData("com.wesoft.acsysmobile.ServerId");
    }

    public static void setServerId(String ServerId) {
        ActivityHelper.getInstance().putShareData("com.wesoft.acsysmobile.ServerId", ServerId);
    }

    public static String getGateway() {
        return ActivityHelper.getInstance().getShareData("com.wesoft.acsysmobile.Gateway");
    }

    public static void setGateway(String gateway) {
        ActivityHelper.getInstance().putShareData("com.wesoft.acsysmobile.Gateway", gateway);
    }

    /**
     * Falls back to an empty string when no PIN has been saved; getSiteId does the same.
     */
    public static String getPIN() {
        return ActivityHelper.getInstance().getShareData("com.wesoft.acsysmobile.PIN", "");
    }

    public static void setPIN(String PIN) {
        ActivityHelper.getInstance().putShareData("com.wesoft.acsysmobile.PIN", PIN);
    }

    public static String getSiteId() {
        return ActivityHelper.getInstance().getShareData("com.wesoft.acsysmobile.siteId", "");
    }

    public static void setSiteId(String siteId) {
        ActivityHelper.getInstance().putShareData("com.wesoft.acsysmobile.siteId", siteId);
    }

    public static void setOperation(String operation){
        ActivityHelper.getInstance().putShareData("com.wesoft.acsysmobile.Operation", operation);
    }

    public static String getOperation(){
        return ActivityHelper.getInstance().getShareData("com.wesoft.acsysmobile.Operation");
    }

    public static String getPinType() {
        return ActivityHelper.getInstance().getShareData("com.wesoft.acsysmobile.PinType");
    }

    public static void setPinType(String type) {
        ActivityHelper.getInstance().putShareData("com.wesoft.acsysmobile.PinType", type);
    }

    public static void setKeyMode(int keyMode) {
        ActivityHelper.getInstance().putIntShareData("com.wesoft.acsysmobile.keyMode", keyMode);
    }

    /**
     * Returns 1 when no key mode has been stored yet.
     */
    public static int getKeyMode() {
        return ActivityHelper.getInstance().getIntShareData("com.wesoft.acsysmobile.keyMode", 1);
    }

    public static String getKeySerialNumber() {
        return ActivityHelper.getInstance().getShareData("com.wesoft.acsysmobile.KeySerialNumber");
    }

    public static void setKeySerialNumber(String KeySerialNumber) {
        ActivityHelper.getInstance().putShareData("com.wesoft.acsysmobile.KeySerialNumber", KeySerialNumber);
    }

    public static String getIMEI(){
        // isDebug always returns false, so the fixed identifier is never used and the value comes
        // from NetworkUtils.
        return AppSettings.isDebug() ? "350000000000001" : NetworkUtils.getIMEI();
    }

    //刷新二维码
    public static void refreshCGSCodeNew(CGSCodeList code){
        // Stores the whole list as JSON under the same key that refreshCGSCode uses for a bare
        // code string, and getLastCGSList expects this JSON form; a null list clears the code and
        // resets the save time to 0.
        ActivityHelper.getInstance().putShareData("cgsCode", code == null ? "" : JSON.toJSONString(code));
        ActivityHelper.getInstance().putShareData("lastCGSCodeSaveTime",code == null ? "0" : String.valueOf(System.currentTimeMillis()));
    }

    //获取二维码
    public static  CGSCodeList getLastCGSList(){
        // A missing save time reads as 0, which makes the elapsed time the whole clock value and
        // so leaves no time remaining.
        long lastCGSCodeSaveTime = Long.parseLong(ActivityHelper.getInstance().getShareData("lastCGSCodeSaveTime", "0"));
        String cgsCodeStr =  ActivityHelper.getInstance().getShareData("cgsCode","");
        // Returns null when nothing is stored, when the remaining time is blank, unparsable or has
        // fewer than three colon parts, or when it has run out.
        if(!TextUtils.isEmpty(cgsCodeStr)){
            CGSCodeList cgsCode = JSON.parseObject(cgsCodeStr,CGSCodeList.class);
            String remainTime = cgsCode.getRemainingTime();
            if(!TextUtils.isEmpty(remainTime)) {
                String[] timeArr = remainTime.split(":");
                int time = 0;
                try {
                    // Turns "h:mm:ss" into milliseconds; any parse or index error is swallowed and
                    // leaves 0, which then yields null.
                    time = (Integer.parseInt(timeArr[0]) * 60 * 60 + Integer.parseInt(timeArr[1]) * 60 + Integer.parseInt(timeArr[2])) * 1000;
                } catch (Exception e) {
                }
                long goTime = System.currentTimeMillis() - lastCGSCodeSaveTime;
                // Example: a stored "1:05:30" is 3,930,000 ms; 90,000 ms after saving, 3,840,000
                // ms remain.
                time = (int) Math.max(time - goTime, 0);
                if (time > 0) {
                    // Continuing the example, 3,840,000 ms gives hour 1, minute 4, second 0,
                    // formatted as "1:04:00"; minutes and seconds are zero-padded, hours are not.
                    int hour = time / 60 / 60 / 1000;
                    int minute = time / 60 / 1000 % 60;
                    int second = time / 1000 % 60;
                    cgsCode.setRemainingTime(String.format("%d:%s:%s", hour, minute < 10 ? "0" + minute : String.valueOf(minute), second < 10 ? "0" + second : String.valueOf(second)));
                    // The reduced time is set only on the returned object; the stored JSON keeps
                    // the time from when it was saved.
                    return cgsCode;

                }
            }
        }
        return null;
    }

    public static  CGSCode getLastCGSCode(){
        long lastCGSCodeSaveTime = Long.parseLong(ActivityHelper.getInstance().getShareData("lastCGSCodeSaveTime", "0"));
        String cgsCodeStr =  ActivityHelper.getInstance().getShareData("cgsCode","");
        // Reads the raw code and the separate remaining-time key written by refreshCGSCode, so the
        // result matches only what that method saved.
        String remainTime = ActivityHelper.getInstance().getShareData("remainTime","");
        // Same countdown as getLastCGSList: a blank, malformed or used-up time returns null,
        // otherwise a new CGSCode with the stored code and the reduced "h:mm:ss" time.
        if(!TextUtils.isEmpty(remainTime)) {
            String[] timeArr = remainTime.split(":");
            int time = 0;
            try {
                time = (Integer.parseInt(timeArr[0]) * 60 * 60 + Integer.parseInt(timeArr[1]) * 60 + Integer.parseInt(timeArr[2])) * 1000;
            } catch (Exception e) {

            }
            long goTime = System.currentTimeMillis() - lastCGSCodeSaveTime;
            time = (int) Math.max(time - goTime, 0);
            if (time > 0) {
                CGSCode code = new CGSCode();
                code.setCGSCode(cgsCodeStr);
                int hour = time / 60 / 60 / 1000;
                int minute = time / 60 / 1000 % 60;
                int second = time / 1000 % 60;
                code.setRemainingTime(String.format("%d:%s:%s", hour, minute < 10 ? "0" + minute : String.valueOf(minute), second < 10 ? "0" + second : String.valueOf(second)));
                return code;

            }
        }
        return null;
    }

    public static void refreshCGSCode(CGSCode code){
        // A null code clears the code and time and stores 0 as the save time, so getLastCGSCode
        // then returns null.
        ActivityHelper.getInstance().putShareData("cgsCode", code == null ? "" : code.getCGSCode());
        ActivityHelper.getInstance().putShareData("remainTime", code == null ? "" : code.getRemainingTime());
        ActivityHelper.getInstance().putShareData("lastCGSCodeSaveTime",code == null ? "0" : String.valueOf(System.currentTimeMillis()));
    }

    public static void setUseGps(boolean useGps){
        ActivityHelper.getInstance().putBooleanShareData("com.wesoft.acsysmobile.UseGps", useGps);
    }

    public static boolean getUseGps(){
        return ActivityHelper.getInstance().getBooleanShareData("com.wesoft.acsysmobile.UseGps");
    }

    public static void setNeedGetSiteStatusFromServer(boolean needGet){
        ActivityHelper.getInstance().putBooleanShareData("com.wesoft.acsysmobile.NeedGetSiteStatusFromServer", needGet);
    }

    public static boolean getNeedGetSiteStatusFromServer(){
        return ActivityHelper.getInstance().getBooleanShareData("com.wesoft.acsysmobile.NeedGetSiteStatusFromServer");
    }

    public static void setBackFromOpenCloseDoor(boolean backFromOpenCloseDoor){
        ActivityHelper.getInstance().putBooleanShareData("com.wesoft.acsysmobile.BackFromOpenCloseDoor", backFromOpenCloseDoor);
    }

    public static boolean getBackFromOpenCloseDoor(){
        return ActivityHelper.getInstance().getBooleanShareData("com.wesoft.acsysmobile.BackFromOpenCloseDoor");
    }
}
