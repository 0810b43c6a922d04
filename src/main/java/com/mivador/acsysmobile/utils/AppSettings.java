/*
 * Fixed app settings: debug and validation switches that return constants, file folders under the
 * SD card path, and limits for temporary password entry. Only the language index is kept in the
 * shared store, as an int.
 */
package com.mivador.acsysmobile.utils;

import com.mivador.common.utils.ActivityHelper;
import com.mivador.common.utils.SystemUtility;

import java.io.File;

public class AppSettings {

    /**
     * 设置当前语言
     */
    public static void setLanguage(int position){
        ActivityHelper.getInstance().putIntShareData("LocalId", position);
    }

    /**
     * 获得当前语言
     */
    public static int getLanguage(){
        // Returns 0 when no language has been chosen.
        return ActivityHelper.getInstance().getIntShareData("LocalId", 0);
    }

    public static boolean isDebug(){
        return false;
    }

    /**
     * 是否验证距离
     */
    public static boolean isValidDistance(){
        return true;
    }

    /**
     * 是否验证临时密码密码
     */
    public static boolean isValidPassword(){
        return true;
    }
    /**
     * 是否保存日志
     */
    public static boolean saveCrashLog(){
        return true;
    }

    //程序保存路径
    public static String getAppPath() {
        // Every path ends with a separator so callers can append a file name directly; the photo
        // and crash-log folders sit under this one.
        return SystemUtility.getSdcardPath() + File.separator + "MivadorMobile" + File.separator;
    }

    public static String getTicketPhotosPath() {
        return getAppPath() + "ticketPhotos" + File.separator;
    }

    public static String getCrashLogPath() {
        return getAppPath() + "crashlog" + File.separator;
    }

    public static int getPhotoWidth(){
        return 320;
    }

    /**
     * 获得最大临时密码错误次数
     */
    public static int getWrongPasswordRepeatCount(){
        return 3;
    }

    /**
     * 获取临时密码超时时间
     */
    public static long getWrongPasswordTimeout(){
        // Ten minutes expressed in milliseconds, 600,000 ms.
        return 10 * 60 * 1000;
    }
}
