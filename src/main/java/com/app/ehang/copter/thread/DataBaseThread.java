/*
 * Worker that takes Type jobs from DB_queue and dispatches on their numeric index: 1000 saves a
 * chat record, 1001 loads the newest chat records between two users, 1002 stores the copter
 * settings as JSON in preferences, and 1003 reads them back. Results reach callers only as
 * EventBus MessageEvents. Any exception from a job is printed and the loop moves on to the next
 * job, so one bad job does not stop the thread.
 */
package com.app.ehang.copter.thread;

import com.app.ehang.copter.bean.ChatDetailBean;
import com.app.ehang.copter.bean.CopterSetting;
import com.app.ehang.copter.bean.thread.Type;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.thread.base.BaseThread;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.GsonUtil;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.util.LogUtils;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.List;

public class DataBaseThread extends BaseThread {

	/**
	 * Number of chat records returned per read.
	 */
	private int pageSize = 5;
	private int pageNum;
	private int offset;

	@Override
	public void run() {
		while (flag) {
			try {
				Type type = DB_queue.take();
				CopterUtil cu = CopterUtil.newInstance();
				// Indexes other than 1000 to 1003 are taken from the queue and ignored.
				switch (type.index) {
				case 1000: // 保存聊天记录
					ChatDetailBean chatRecord = (ChatDetailBean) type.arg;
					LogUtils.d(chatRecord.getUserId() + " 聊天记录存入数据库..");
					LogUtils.d(chatRecord.toString());
					CopterUtil.newInstance().getDbUtils().save(chatRecord);
					LogUtils.d(chatRecord.getUserId() + " 聊天记录存入数据库,done");
					break;
				case 1001: // 读取聊天记录

					ChatDetailBean chatRecord2 = (ChatDetailBean) type.arg;
					LogUtils.d(chatRecord2.getUserId() + "获取聊天记录列表");
					// Matches records on both myId and userId taken from the request bean.
					Selector select = Selector.from(ChatDetailBean.class).where(
							"myId", "=", chatRecord2.getMyId()).and("userId",
							"=", chatRecord2.getUserId());
					// The count is only logged; it does not limit the query below.
					long count = CopterUtil.newInstance().getDbUtils().count(
							select);
					LogUtils.d("count=" + count);

						// Newest records come first here; the reverse below puts them oldest
						// first, for example ids 10..6 become 6..10.
						List<ChatDetailBean> list = CopterUtil.newInstance()
								.getDbUtils().findAll(
										select.orderBy("id", true).limit(
												pageSize));

						// An empty result posts no event, so the listener gets nothing back.
						if (list != null && list.size() != 0) {
							Collections.reverse(list);
							EventBus.getDefault().post(
									new MessageEvent(
											EventType.GET_USER_CHAT_RECORD,
											list));
						}
					break;
					
				case 1002: // 保存飞机设置
					
					CopterSetting cs  = (CopterSetting) type.arg ;
					
					// If nothing is stored yet the request is saved whole; otherwise only the
					// fields copied by copyCopterSetting change and the other stored fields are
					// kept.
					CopterSetting c = cu.getCopterSetting() ;
					if(cs != null){
						if(c == null){
							PreferenceUtil.putString("CopterSetting", GsonUtil.getGson().toJson(cs));
							LogUtils.d("插入 CopterSetting");
						}else{
							LogUtils.d("更新 CopterSetting");
							copyCopterSetting(cs, c);
							PreferenceUtil.putString("CopterSetting", GsonUtil.getGson().toJson(c));
						}
					}
					// Posted even when the request carried no setting.
					EventBus.getDefault().post(new MessageEvent(EventType.SAVE_COPTER_SETTING_SUCCESS));
					
					break ; 
					
				case 1003: // 读取飞机设置
					LogUtils.d("---READ_COPTER_SETTING");
					// Posts whatever getCopterSetting returns, which may be null before any save.
					EventBus.getDefault().post(new MessageEvent(EventType.READ_COPTER_SETTING_SUCCESS, cu.getCopterSetting()));
					
					
					break ; 
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Copies eight display and control fields from source onto target; a null on either side
	 * leaves target unchanged.
	 */
	private void copyCopterSetting(CopterSetting source , CopterSetting target){
		if(source == null || target == null){
			return ;
		}
		
		target.setGimbalPitch(source.getGimbalPitch());
		target.setGimbalType(source.getGimbalType());
		target.setHorizonType(source.getHorizonType());
		target.setManualMode(source.getManualMode());
		target.setMapType(source.getMapType());
		target.setPointingMode(source.getPointingMode());
		target.setUnit(source.getUnit());
		target.setPilotLampType(source.getPilotLampType());
		
		
	}
}
