/*
 * Holds shared, mutable app-wide values: temp and photo directory paths under the config SD path,
 * each ending in a slash, plus camera Wi-Fi settings and a broadcast action name.
 */
package com.app.ehang.copter.activitys.share.value;

import com.app.ehang.copter.utils.file.ConfigFile;

import java.io.File;

public class StaticValues {

    public static String sElralioTempDirPath = new File(ConfigFile.CONFIG_SD_PATH,"/temp").getPath()+"/";
    public static String sElralioRealPhotoDirPath = new File(ConfigFile.CONFIG_SD_PATH,"/myPhoto").getPath()+"/";
    public static String sBallCameraWifiSSID = "FOREAM";
    public static String sBallCameraImagesIPAdress = "0.0.0.0";
    public static final String ELRALIO_DOWNLOADINGDETAIL_ACTION = "com.elralio.downloadingdetails";
}
