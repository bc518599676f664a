package com.app.ehang.copter.utils.file;

import android.os.Environment;

import java.io.File;

/**
 * Where the app keeps its files on the phone's storage: downloads (the APK, the camera's temp/
 * and myPhoto/ folders) and the data files the map needs.
 */
public class ConfigFile {

	public static final String CONFIG_SD_PATH = new File(Environment.getExternalStorageDirectory(), "Copter").getPath() + "/";

	public static final String CONFIG_DATA_PATH = CONFIG_SD_PATH + "data/";

	public static final String CHINAOFFSET_FILE_NAME = "chinaoffset.dat";

	public static final String ANTICHINAOFFSET_FILE_NAME = "antichinaoffset.dat";
}
