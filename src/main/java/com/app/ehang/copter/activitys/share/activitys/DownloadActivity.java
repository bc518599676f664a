/*
 * Binds to DownloadService and fills a ListView with MsgDownloader rows built from the binder's
 * mission list. After that the rows are updated in place, by file name, from each progress
 * broadcast. A row's progress is a fraction: 1 means complete and -1 failed, and any other value
 * is drawn as a percentage bar and as megabytes. Finished rows get a thumbnail that is decoded
 * subsampled from the downloaded photo, and tapping one opens the preview. The close button, the
 * back key and onDestroy all go through stopDownloadService, which unregisters the receiver and
 * unbinds at most once per bind.
 */
package com.app.ehang.copter.activitys.share.activitys;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.share.download.MsgDownloader;
import com.app.ehang.copter.activitys.share.service.DMission;
import com.app.ehang.copter.activitys.share.service.DownloadService;
import com.app.ehang.copter.activitys.share.value.StaticValues;
import com.app.ehang.copter.utils.DensityUtil;
import com.app.ehang.copter.utils.ToastUtil;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;
import java.util.Vector;

/**
 * Shows progress for the downloads held by DownloadService. The list is taken from the binder on
 * connect and updated in place from the com.elralio.downloadingdetails broadcast.
 */
public class DownloadActivity extends BaseActivity implements View.OnClickListener
{

	private ListView mDownloadList;
	/**
	 * Backing data of the adapter: onServiceConnected replaces it, and the receiver changes its
	 * entries in place.
	 */
	private Vector<MsgDownloader> mDownloadSaver = new Vector<MsgDownloader>();// 用来保存接受到的定时广播中的文件下载信息
	private DownloadingDetailBroadcastReceiver mBroDownDetailsReceiver;
	private IntentFilter filterDownloadReceiver;
	private DownloadService.MyDownloadBinder downloadService;
	/**
	 * True while nothing is bound, so a second stop does not unregister or unbind again; Android
	 * throws IllegalArgumentException for either when nothing is registered or bound.
	 */
	private boolean isUnbindFlag = true;
	public MyAdapter myAdapter = null;// 下载列表的adapter
	/**
	 * Only updateChange reads this flag.
	 */
	private boolean isFirstTime = true;//第一次


	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_share_download);

		ToastUtil.showShortToast(this, R.string.toast_photo_downloaded_in_myphoto_dir);
		mDownloadList = (ListView) findViewById(R.id.m_downloading_mission_list);
		findViewById(R.id.btColseDownloadList).setOnClickListener(this);

		// The receiver is registered here and unregistered only in stopDownloadService together
		// with the unbind, so the two stay paired.
		RegisteDownloadingDetailsReceiver();
		startDownloadService();// 启动服务

	}

	/** 键盘事件* */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		stopDownloadService();
		finish();
	}

	public void onClick(View v)
	{
		if (v.getId() == R.id.btColseDownloadList)
		{
			stopDownloadService();
			finish();
		}

	}

	/** downloadService serviceConnection **/
	private ServiceConnection conn = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			downloadService = (DownloadService.MyDownloadBinder) service;
			List<DMission> list = downloadService.getOperatingMissionsList();
			// Only the counts are compared; if they are equal, the existing rows are kept even if
			// the names differ.
			if (list.size() != mDownloadSaver.size())// 如果获得的service中的数量与保存的数量不同，更新
			{// 保存现有的文件的列数目
				Vector<MsgDownloader> receDetail = new Vector<MsgDownloader>();
				for (int count = 0; count != list.size(); count++)// 所有正在下载的文件天添加到要显示的Vector中
				{
					DMission d = list.get(count);// 获得一个文件
					MsgDownloader md = new MsgDownloader(d.getmFileName(), d.getmLink(), d.getmCurrProcess(),
							d.getmFileSize());// 更新file的下载进度
					receDetail.add(md);// 加入要显示的vector
				}
				mDownloadSaver = receDetail;// 重新赋值

				// A new adapter is built over the new vector each time.
				initDownloadList();// 初始化所有数据
			}
		}

		public void onServiceDisconnected(ComponentName name)
		{
			downloadService = null;
		}
	};
	
	public void startDownloadService()
	{
		// 绑定服务
		Intent intent = new Intent(this, DownloadService.class);
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
		// Marked bound as soon as binding is requested, before onServiceConnected has run.
		isUnbindFlag = false;
	}

	public void stopDownloadService()
	{
		if (conn != null && isUnbindFlag == false)
		{
			unregisterReceiver(mBroDownDetailsReceiver);// 取消广播注册
			unbindService(conn);// 取消service绑定
			isUnbindFlag = true;
		}
	}

	/**
	 * The first call builds the adapter and later calls only refresh it.
	 */
	public void updateChange(Vector<MsgDownloader> tempV)
	{
		mDownloadSaver = tempV;
		if (isFirstTime)
		{
			isFirstTime = false;
			initDownloadList();
		}
		else
		{
			notifyListChange();// 更新情况改变
		}

	}


	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		stopDownloadService();
		finish();
	}

	/** 第一次设置显示列表 
	 */
	public void initDownloadList()
	{
		myAdapter = new MyAdapter(this);
		mDownloadList.setAdapter(myAdapter);
	}

	/**
	 * 更新下载内容显示，不是第一次
	 */
	public void notifyListChange()
	{
		// Requires myAdapter to exist. The receiver calls this only when rows exist, and rows
		// exist only after initDownloadList has created the adapter.
		myAdapter.notifyDataSetChanged();
	}

	public class MyAdapter extends BaseAdapter
	{
		private LayoutInflater myInflater;
		private Context context;

		// 构造函数
		public MyAdapter(Context c)
		{
			myInflater = LayoutInflater.from(c);
			context = c;
		}

		// 获得Item数量
		public int getCount()
		{
			// The count follows whichever vector is current, so replacing mDownloadSaver changes
			// the rows at the next refresh.
			return mDownloadSaver.size();
		}

		// 获得Item
		public Object getItem(int position)
		{
			if (position < mDownloadSaver.size())
			{
				return mDownloadSaver.elementAt(position);
			}
			else
			{
				return null;
			}
		}

		// 获得Item ID
		public long getItemId(int position)
		{
			return position;
		}

		// 获得View
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = myInflater.inflate(R.layout.share_item_downloading_mission, null);
			// The row state comes from this entry's progress: exactly 1 is complete, -1 is failed
			// and any other value counts as in progress.
			final MsgDownloader d = mDownloadSaver.elementAt(position);
			// 文件名称
			TextView m_filename = (TextView) view.findViewById(R.id.m_downloading_filename);
			m_filename.setText(mDownloadSaver.elementAt(position).getmFileName());
			// 进度
			if (d.getmCurrProcess() == 1)// 完成
			{
				// 显示完成
				TextView currProcess = (TextView) view.findViewById(R.id.m_downloading_size_process);
				currProcess.setText(R.string.toast_photo_download_complete);
				// 设置Prosessbar进度
				ProgressBar pb = (ProgressBar) view.findViewById(R.id.pbDownloading);
				pb.setProgress(100);
				// 更改图标
				if (mDownloadSaver.elementAt(position).getBg() == null)// 如果原来没有图标，则添加
				{
					// The thumbnail path is the photo directory plus the file name; it is decoded
					// once and cached on the entry with setBg.
					File f = new File(StaticValues.sElralioRealPhotoDirPath
							+ mDownloadSaver.elementAt(position).getmFileName());// 用文件名作为图标
					if (f.exists())// 如果存在这个图片，则添加进入
					{
						mDownloadSaver.elementAt(position).setBg(getBitmapFromFile(f, 157, 102));
					}
				}
				ImageButton ib = ((ImageButton) view.findViewById(R.id.btDownloadingFilepreview));
				ib.setImageBitmap(mDownloadSaver.elementAt(position).getBg());
				
			}
			else if (d.getmCurrProcess() == -1)// 下载失败
			{
				// 显示失败
				TextView currProcess = (TextView) view.findViewById(R.id.m_downloading_size_process);
				currProcess.setText(R.string.toast_photo_download_failed);
			}
			else// 下载中，
			{// 下载进度
				// 设置Prosessbar进度
				double progress = mDownloadSaver.elementAt(position).getmCurrProcess() * 100;
				// A progress of 0.4 fills the bar to 40.
				ProgressBar pb = (ProgressBar) view.findViewById(R.id.pbDownloading);
				pb.setProgress((int) progress);
				// 文件大小
				double currDownloadedSize = mDownloadSaver.elementAt(position).getmCurrProcess()
						* mDownloadSaver.elementAt(position).getmFileSize();
				// 0.5 of 3,000,000 bytes shows "1.5M/3M", and the total is truncated, so 2,500,000
				// shows as 2M.
				currDownloadedSize = new BigDecimal(currDownloadedSize / (1000 * 1000.0)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
				int fileSize = (int) (mDownloadSaver.elementAt(position).getmFileSize() / (1000 * 1000));
				TextView currProcess = (TextView) view.findViewById(R.id.m_downloading_size_process);
				currProcess.setText(String.valueOf(currDownloadedSize) + "M/" + String.valueOf(fileSize) + "M");
				if (mDownloadSaver.elementAt(position).getBg() != null)// 如果初始化好了，更新图标
				{
					ImageButton ib = (ImageButton) view.findViewById(R.id.btDownloadingFilepreview);
					ib.setImageBitmap(mDownloadSaver.elementAt(position).getBg());
				}

			}
			final String fileName = mDownloadSaver.elementAt(position).getmFileName();
			((ImageButton) view.findViewById(R.id.btDownloadingFilepreview)).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Progress is read at tap time from this row's entry, and only 1.0 opens the
					// preview with type "real" and the file name.
					if (d.getmCurrProcess() == 1.0)
					{
						Intent intent = new Intent(context, PreViewOnePicActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("type", "real");
						bundle.putString("photoPath", fileName);
						intent.putExtras(bundle);
						context.startActivity(intent);
					}
					else
					{
						ToastUtil.showShortToast(context, R.string.toast_mission_have_not_complete);
					}
				}

			});
			return view;
		}
	}

	public void RegisteDownloadingDetailsReceiver()
	{
		mBroDownDetailsReceiver = new DownloadingDetailBroadcastReceiver();
		filterDownloadReceiver = new IntentFilter();
		filterDownloadReceiver.addAction(StaticValues.ELRALIO_DOWNLOADINGDETAIL_ACTION);
		registerReceiver(mBroDownDetailsReceiver, filterDownloadReceiver);
	}

	public class DownloadingDetailBroadcastReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			// Rows are matched to missions by file name; matching rows get the new progress and
			// size, and no rows are added or removed here.
			if (intent.getAction().equals(StaticValues.ELRALIO_DOWNLOADINGDETAIL_ACTION))
			{
				// 截取自定义广播中的文件名称和文件列表的名称，校对无误后，更新文件的下载情况
				@SuppressWarnings("unchecked")
				List<DMission> list = (List<DMission>) intent.getSerializableExtra("DownloadingMissionsDetail");
				// With no rows yet, the broadcast changes nothing on screen.
				if (mDownloadSaver.size() != 0)// 如果要显示的数据不为零
				{
					for (int saverIndex = 0; saverIndex != mDownloadSaver.size(); saverIndex++)// 遍历要显示的所有内容
					{
						for (int count = 0; count != list.size(); count++)// 遍历更新的当前进度
						{
							DMission d = list.get(count);// 获得一个文件
							if (mDownloadSaver.elementAt(saverIndex).getmFileName().equals(d.getmFileName()))// 如果名称相等时
							{
								mDownloadSaver.elementAt(saverIndex).setmCurrProcess(d.getmCurrProcess());// 更新file的下载进度
								mDownloadSaver.elementAt(saverIndex).setmFileSize(d.getmFileSize());
							}
						}
					}
					notifyListChange();// 更新显示列表
				}
				@SuppressWarnings("unused")
				int downloadingSum = 0;// 正在下载的文件的数量
				for (int count = 0; count != list.size(); count++)// 遍历所有下载任务，统计未完成的数量
				{
					if (list.get(count).getmCurrProcess() != 1)// 如果进度不是1
					{
						downloadingSum++;
					}
				}
			}
		}
	}

	/**
	 * The bounds are read first and then the image is decoded subsampled. It returns null if the
	 * file is missing or no picture, or decoding runs out of memory. The output is half the given
	 * size, in dp converted to px; for example, 157x102 becomes dip2px(78) by dip2px(51).
	 */
	@SuppressWarnings("deprecation")
	public Bitmap getBitmapFromFile(File dst, int width, int height)
	{
		// A null or missing file gives null.
		if (null != dst && dst.exists())
		{
			BitmapFactory.Options opts = null;
			// If the width or height is not positive, opts stays null and the file is decoded at
			// full size.
			if (width > 0 && height > 0)
			{
				opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				// 只得到尺寸等信息，图片没有载入到内存
				BitmapFactory.decodeFile(dst.getPath(), opts);

				// 计算图片的缩放值
				int minSideLength = Math.min(width, height);

				// For a 4000x3000 photo at 157x102, lowerBound is ceil(sqrt(12,000,000/16,014)) =
				// 28 and upperBound is min(39, 29) = 29, so 29 is returned and rounded up to 32.
				opts.inSampleSize = computeSampleSize(opts, minSideLength, width * height);
				opts.inJustDecodeBounds = false;
				opts.inInputShareable = true;
				opts.inPurgeable = true;
			}
			try
			{
				Bitmap bitmap = BitmapFactory.decodeFile(dst.getPath(), opts);
				// A file that is not a picture gives no bitmap.
				if (bitmap == null)
				{
					return null;
				}
				return Bitmap.createScaledBitmap(bitmap,
						DensityUtil.dip2px(this, width / 2), DensityUtil.dip2px(this, height / 2), true);
			}
			catch (OutOfMemoryError e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}

	public int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels)
	{
		int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);
		int roundedSize;
		// Values up to 8 are rounded up to a power of two, for example 5 becomes 8; larger values
		// become a multiple of 8, for example 29 becomes 32.
		if (initialSize <= 8)
		{
			roundedSize = 1;
			while (roundedSize < initialSize)
			{
				roundedSize <<= 1;
			}
		}
		else
		{
			roundedSize = (initialSize + 7) / 8 * 8;
		}
		return roundedSize;
	}

	private int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels)
	{
		double w = options.outWidth;
		double h = options.outHeight;
		// -1 disables either bound; lowerBound keeps the pixel count at or below maxNumOfPixels,
		// and upperBound keeps the shorter side at or above minSideLength.
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength),
				Math.floor(h / minSideLength));

		if (upperBound < lowerBound)
		{
			// return the larger one when there is no overlapping zone.
			return lowerBound;
		}

		// When both bounds apply and overlap, upperBound wins, which is the largest subsampling
		// that still keeps the shorter side at or above minSideLength.
		if ((maxNumOfPixels == -1) && (minSideLength == -1))
		{
			return 1;
		}
		else if (minSideLength == -1)
		{
			return lowerBound;
		}
		else
		{
			return upperBound;
		}
	}

}
