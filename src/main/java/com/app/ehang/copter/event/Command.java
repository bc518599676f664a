/*
 * Names the commands that can be sent to the copter and lets a command carry extra data:
 * stick-channel values parsed from a string map, and a fly-to point. Enum constants are single
 * shared instances, so that data lives on the constant itself and every holder of it sees the same
 * values.
 */
package com.app.ehang.copter.event;

import com.app.ehang.copter.bean.LatLng;
import com.lidroid.xutils.util.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.EnumUtils;

public enum Command {

    lock, unlock, avatarloiter, loiter, takeoff, avatarmodechange2, avatarmodechange5, setchannel, rtl, land, follow, flyto, back, skylock, lowsatellitegps, lowsatellitefly, lowbattery, lowheight, indoornopoint, indoornopause, indoornogps, youcansetmap, please_cancel_hover, indoornotakeoff, 
	stopVideo,startVideo, takePhoto;

	/**
	 * Eight channels, each starting at 1500; setValue changes the shared constant, so a value set
	 * for one command shows up wherever that channel is read.
	 */
	public enum Channel {
		ch1(1500), ch2(1500), ch3(1500), ch4(1500), ch5(1500), ch6(1500), ch7(1500), ch8(1500);
		private int value;

		Channel(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public void setValue(int value) {
			this.value = value;
		}
	};

	private List<Channel> channels = new ArrayList<>();
	private LatLng flyToPoint;

	/**
	 * Rebuilds the channel list from keys that match a Channel name and skips unknown keys;
	 * "1620.7" becomes 1620, and unparsable text becomes 1500.
	 */
	public void setChannel(Map<String, String> map) {
		if (map!=null) {
			channels.clear();
			for (String key : map.keySet()) {
				System.out.println("key= " + key + " and value= " + map.get(key));
				Channel channel = EnumUtils.getEnum(Channel.class, key);
				if (channel != null) {
					try {
						float value = Float.parseFloat(map.get(key));
						channel.setValue((int) value);
					} catch (java.lang.NumberFormatException e) {
						LogUtils.d("number error " + e.getMessage());
						channel.setValue(1500);
					}
					channels.add(channel);
				}
			}
		}
	}

	public List<Channel> getChannels() {
		return channels;
	}

	public LatLng getFlyToPoint() {
		return flyToPoint;
	}

	public void setFlyToPoint(LatLng flyToPoint) {
		this.flyToPoint = flyToPoint;
	}
}
