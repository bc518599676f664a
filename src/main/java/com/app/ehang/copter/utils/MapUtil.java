/*
 * Converts a LatLng through one of two ChinaOffsetMap lookups, each built from its own data file.
 * The single instance is created when the class loads, so both files are read before getInstance
 * first returns. AntiLatLng goes through chinaOffsetMap and OrgLatLng through antiChinaOffsetMap.
 */
package com.app.ehang.copter.utils;

import com.app.ehang.copter.app.App;
import com.app.ehang.copter.bean.LatLng;
import com.app.ehang.copter.map.ChinaOffsetMap;
import com.app.ehang.copter.utils.file.ConfigFile;
import com.app.ehang.copter.utils.file.IOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MapUtil {
	
	
	private static MapUtil util = new MapUtil();
	
	private ChinaOffsetMap chinaOffsetMap;
	private ChinaOffsetMap antiChinaOffsetMap;

	private MapUtil() {
		try {
			chinaOffsetMap = new ChinaOffsetMap(dataFile(ConfigFile.CHINAOFFSET_FILE_NAME));
			antiChinaOffsetMap = new ChinaOffsetMap(dataFile(ConfigFile.ANTICHINAOFFSET_FILE_NAME));
		} catch (Exception e) {
			// A load failure is only printed, so any map not yet built stays null; if the first
			// file fails, the second is never tried.
			e.printStackTrace();
		}
	}

	/**
	 * The offset file in CONFIG_DATA_PATH, put there from the app's assets/data the first time.
	 */
	private static File dataFile(String name) throws IOException {
		File file = new File(ConfigFile.CONFIG_DATA_PATH, name);
		// An existing file is reused as it is and never refreshed from the assets.
		if (!file.exists()) {
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(IOUtil.readFullBytes(App.getInstance().getAssets().open("data/" + name)));
			} finally {
				out.close();
			}
		}
		return file;
	}
	
	public static MapUtil getInstance(){
		return util;
	}

	public LatLng AntiLatLng(LatLng ll) {
		double lonlat[] = new double[2];
		// The lookup fills the array as [longitude, latitude], so index 1 goes into LatLng's first
		// argument.
		chinaOffsetMap.GetLonLatAfterOffset(ll.longitude, ll.latitude, lonlat);
		return new LatLng(lonlat[1], lonlat[0]);
	}

	public LatLng OrgLatLng(LatLng ll) {
		double lonlat[] = new double[2];
		antiChinaOffsetMap.GetLonLatAfterOffset(ll.longitude, ll.latitude, lonlat);
		return new LatLng(lonlat[1], lonlat[0]);
	}
}
