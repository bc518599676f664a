/*
 * Error kinds for DataReceiveEvent.onError, each pairing a numeric code with a display message.
 */
package com.elralio.gcs_amap.comms;

public enum EhError {

	notBalance (0x0000, "飞机不平衡");


	
	public int code;
	public String value;
	
	private EhError(int code, String value) {
		this.code = code;
		this.value = value;
	}
}
