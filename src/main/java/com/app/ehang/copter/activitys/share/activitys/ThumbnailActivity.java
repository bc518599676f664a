/*
 * Shows the ball camera's images as a grid of thumbnails, six per page, and lets the user pick
 * items to download or delete. Once the download service binds, reflushListInBallCamara fetches
 * the image links, attaches the adapter and calls operPreviewMission, which queues missing
 * thumbnails with the service and replaces mCurrentPreviewers with the new page. A one-second
 * timer looks for those files in the temp directory, decodes scaled bitmaps on its own thread and
 * posts them to mHandler, which attaches each to its grid item on the UI thread. A broadcast
 * receiver keeps the active-download counter current, and stopDownloadService releases the timer,
 * receiver and binding before finishing.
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
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.share.previewer.MsgPreviewer;
import com.app.ehang.copter.activitys.share.service.DMission;
import com.app.ehang.copter.activitys.share.service.DownloadService;
import com.app.ehang.copter.activitys.share.value.StaticValues;
import com.app.ehang.copter.utils.CameraUtil;
import com.app.ehang.copter.utils.DensityUtil;
import com.app.ehang.copter.utils.GsonUtil;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.ToastUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/***
 * @desc 获取飞行器上图片缩略图的activity
 **/
public class ThumbnailActivity extends BaseActivity implements View.OnClickListener {
    private GridView mGridview; //装载预览图的gridview，每个item为一张预览图
    private TextView btPhoto, btVideo;
    private ImageButton btCancel, btDownloadMe, btDelete; //下载模块
    private TextView btMore; //更多开关
    private TextView mDownloadingSum; //当前下载任务的数量

    /**
     * Every image link reported by the camera, in camera order. It stays null until the first
     * successful fetch, and several buttons treat null as "still reading" and show a toast instead
     * of acting.
     */
    Vector<String> mPhotoesListFromBallCamera = null;
    /**
     * mPreviewerList is pointed at the photo or video list by reFlushPrevierList, but the grid
     * itself reads mCurrentPreviewers.
     */
    Vector<MsgPreviewer> mPhotoesPreviewerList, mVideoesPreviewerList, mPreviewerList; //="0"~"N"*.png的列表

    /**
     * Index of the page's first link in mPhotoesListFromBallCamera. Paging only adds or subtracts
     * 6 and resets only set 0, so it stays a multiple of 6 (0, 6, 12 ...).
     */
    private int mPosPreview = 0; //当前显示的图片列表的起始图片id
    boolean isVideo = false; // 是否在视频界面
    /**
     * True means browse mode, where tapping a thumbnail opens it. False means selection mode, with
     * check marks and the cancel, download and delete buttons.
     */
    boolean isFirstStep = true; //更多按钮的状态
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. Methods that queue missions
     * dereference it without a check, so they must only run after binding.
     */
    private DownloadService.MyDownloadBinder mDownloadService = null;

    /**
     * The items of the page on screen. The adapter, timer task and selection helpers all read it.
     * A page change assigns a new vector rather than editing this one, so picks made on one page
     * do not survive a page turn.
     */
    private Vector<MsgPreviewer> mCurrentPreviewers = new Vector<>();
    public MyAdapter myAdapter = null;
    private boolean isDownloading = false;
    private myReceiver mBroDownDetailsReceiver = null;
    private IntentFilter filterDownloadReceiver;
    private Timer timerCheckDownloadFiles;
    /**
     * Number of delete requests still awaiting a reply. Each callback counts down, and reaching
     * zero triggers one list refresh.
     */
    public int mDeletingPhotoesSum = 0;
    /**
     * Built in startTimerCheckDownloadFiles from onCreate, so it handles messages on the UI thread
     * that created the activity.
     */
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_thumbnail);

        // Must come first: the adapter and the counter view it creates are used by everything that
        // follows.
        initBaseWidges();
        initClickEvents();
        // Binding is asynchronous. The camera list is only fetched once onServiceConnected runs.
        startDownloadService();
        RegisteDownloadingDetailsReceiver();
        // Creates mHandler before scheduling the task that posts to it.
        startTimerCheckDownloadFiles();
        ToastUtil.showShortToast(this,R.string.toast_camera_connecting_ballcamera);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onBackPressed() {
        // Back is routed to the teardown, which also finishes the activity. The default back
        // handling is not invoked here.
        stopDownloadService();
    }

    private void initBaseWidges() {

        mGridview = (GridView) findViewById(R.id.mPreviewGridview);
        mDownloadingSum = (TextView) findViewById(R.id.icDownloadingNum);
        btPhoto = (TextView) findViewById(R.id.btPhotos);
        btVideo = (TextView) findViewById(R.id.btVideos);
        btCancel = (ImageButton) findViewById(R.id.btCancel);
        btDownloadMe = (ImageButton) findViewById(R.id.btDownloadMe);
        btDelete = (ImageButton) findViewById(R.id.btDelete);
        btMore = (TextView) findViewById(R.id.btMore);
        myAdapter = new MyAdapter(this);
        // The service is not bound yet at this point, so the label shows "0".
        reFlushDownloadingNum(0);
    }

    // ============================ 基本交互函数 ===============================
    /***
     * @desc 初始化点击事件
     **/
    public void initClickEvents() {
        findViewById(R.id.btPhotos).setOnClickListener(this);
        findViewById(R.id.btVideos).setOnClickListener(this);
        findViewById(R.id.btMore).setOnClickListener(this);
        findViewById(R.id.btCancel).setOnClickListener(this);
        findViewById(R.id.btDownloadMe).setOnClickListener(this);
        findViewById(R.id.btDelete).setOnClickListener(this);
        findViewById(R.id.btLastpage).setOnClickListener(this);
        findViewById(R.id.btNextpage).setOnClickListener(this);
        findViewById(R.id.btBackToMainDlg).setOnClickListener(this);
        findViewById(R.id.btDownloadingMissionList).setOnClickListener(this);
    }

    /***
     * @param isReloadData true重新设置一遍Adapter图片更新图片
     * @desc 刷新显示界面
     **/
    public void reFlush(boolean isReloadData, boolean isResetCurrentPos) {
        if (isResetCurrentPos) resetCurrPreviewPos();
        if (isReloadData) myAdapter.notifyDataSetChanged(); //reload and reflush
        if (!isVideo) {
            btPhoto.setBackgroundResource(R.mipmap.btn_actionbar_button_clicked);//set photo born green
            btVideo.setBackgroundResource(R.mipmap.btn_actionbar_button_noclick);//set photo born gray
            setInPhotoMode();
        } else {
            btPhoto.setBackgroundResource(R.mipmap.btn_actionbar_button_noclick);//set video born gray
            btVideo.setBackgroundResource(R.mipmap.btn_actionbar_button_clicked);//set video born green
            setInVideoMode();
        }
        // Entering browse mode clears every pick and disables choosing, so a later tap opens a
        // preview instead of toggling.
        if (isFirstStep) {
            resetChoose();
            setBanChoose();
            btCancel.setVisibility(View.GONE);
            btDownloadMe.setVisibility(View.GONE);
            btDelete.setVisibility(View.GONE);
            btMore.setVisibility(View.VISIBLE);
        } else {
            setCanChoose();
            btMore.setVisibility(View.GONE);
            if (!isVideo) {
                btCancel.setVisibility(View.VISIBLE);
                btDownloadMe.setVisibility(View.VISIBLE);
                btDelete.setVisibility(View.VISIBLE);
            } else {
                // In video mode the selection toolbar offers only cancel and delete.
                btDownloadMe.setVisibility(View.GONE);
                btCancel.setVisibility(View.VISIBLE);
                btDelete.setVisibility(View.VISIBLE);
            }
        }
        myAdapter.notifyDataSetChanged();
    }

    /**
     * Only swaps the mPreviewerList reference. Nothing in the grid is reloaded by this.
     */
    private void reFlushPrevierList() {
        if (!isVideo) {
            mPreviewerList = mPhotoesPreviewerList;
        } else {
            mPreviewerList = mVideoesPreviewerList;
        }
    }

    // ================================= ListPreview ============================
    /***
     * @desc 造 "MOV0160.MOV"~"MOV01615.MOV" 共16个
     **/

    private void makeSimulateVideoesPreviewers() {
        // Builds the name from the loop index, e.g. count 3 gives "MOV0163.MOV". It also returns
        // paging to the first page.
        mPosPreview = 0;// give init vaule

        String Str_count, FileName;
        mVideoesPreviewerList = new Vector<MsgPreviewer>();

        for (int count = 0; count != 16; count++) {
            Str_count = String.valueOf(count);
            FileName = "MOV0" + "16" + Str_count + ".MOV";

            mVideoesPreviewerList.add(new MsgPreviewer(FileName, " "));

        }
    }

    /***
     * @desc 造 "DC0.PNG"~"DC13.PNG" 共14个
     **/
    private void makeSimulatePhotoesPreviewers() {
        // Count 3 gives "DC3.PNG". Paging is reset to the first page.
        mPosPreview = 0;// give init vaule

        String Str_count, FileName;
        mPhotoesPreviewerList = new Vector<MsgPreviewer>();

        for (int count = 0; count != 14; count++) {
            Str_count = String.valueOf(count);
            FileName = "DC" + Str_count + ".PNG";
            mPhotoesPreviewerList.add(new MsgPreviewer(FileName, " "));

        }
    }

    /***
     * @param v 输入的要下载任务列表
     * @return 本地临时目录中尚不存在的链接
     * @desc 过滤掉已经下载到临时目录的链接
     **/

    public Vector<String> checkPreviewDownloadList(Vector<String> v) {
        // Keeps, in input order, each link whose file name (the text after its last '/') is not
        // yet in the temp directory. A link ending in "/IMG7.JPG" is dropped if that directory
        // already holds "IMG7.JPG". Empty input gives an empty vector.
        Vector<String> temp = new Vector<>();
        for (int count = 0; count != v.size(); count++) {
            String tempFileName = StaticValues.sElralioTempDirPath + getFileNameFromLink(v.elementAt(count));
            File f = new File(tempFileName);

            if (!f.exists()) {
                temp.add(v.elementAt(count));
            }
        }
        return temp;
    }

    public void operPreviewMission() {
        // Needs both the camera list and a bound service. Only missing files are queued, but
        // previewers are built for every link on the page, so thumbnails already on disk are still
        // picked up by the timer.
        Vector<String> pList = getPreviewVector(mPosPreview);
        Vector<String> downloadList = checkPreviewDownloadList(pList);
        mDownloadService.addPreviewMissions(downloadList); //附加预览图片下载任务
        //manage previewerlist and vector missions
        mCurrentPreviewers = new Vector<MsgPreviewer>();
        for (int count = 0; count != pList.size(); count++) {
            MsgPreviewer m = new MsgPreviewer(getFileNameFromLink(pList.elementAt(count)), pList.elementAt(count));
            mCurrentPreviewers.add(m);
        }
        myAdapter.notifyDataSetChanged();
    }

    /***
     * @param toDownloadTasks 要下载的任务列表
     **/
    public void addDownloadTask(Vector<MsgPreviewer> toDownloadTasks) {
        // Hands the picked items to the bound service. mDownloadService must be non-null.
        mDownloadService.addRealDownloadMissions(toDownloadTasks);
    }

    /***
     * @param posPreview 起始图片的id
     * @return Vector<String> 返回装载了起始图片成为第一张图片的6张图片地址
     * @desc 根据输入的起点获得当前预览列表
     **/
    public Vector<String> getPreviewVector(int posPreview) {
        Vector<String> mPreviewingPhotoesList = new Vector<String>();
        // With 14 links, position 0 returns links 0 to 5 and position 12 returns links 12 and 13.
        // posPreview must lie between 0 and the list size.
        if (mPhotoesListFromBallCamera.size() - posPreview >= 6) {//photoes still can see 6 piece
            for (int count = posPreview; count != posPreview + 6; count++) {
                mPreviewingPhotoesList.add(mPhotoesListFromBallCamera.elementAt(count));
            }
        } else {// photoes only can see less than 6 piece
            for (int count = posPreview; count != mPhotoesListFromBallCamera.size(); count++) {
                mPreviewingPhotoesList.add(mPhotoesListFromBallCamera.elementAt(count));
            }
        }
        return mPreviewingPhotoesList;
    }

    /**
     *@desc 回到上一页的6张，页数在0时给予提示，并且将显示的序号减6*/
    public void setLastPage() {
        if (mPhotoesListFromBallCamera != null) {
            // From position 12 this moves to 6 and reports page 6/6+1 = 2. At position 0 it stays
            // put, shows the first-page toast and only redraws.
            if (mPosPreview - 6 >= 0) {
                mPosPreview = mPosPreview - 6;
                operPreviewMission();

                int currPageNum = mPosPreview / 6 + 1;

                ToastUtil.showShortToast(this,String.format(getString(R.string.toast_curr_page_num), currPageNum));
            } else {
                mPosPreview = 0;
                ToastUtil.showShortToast(this,R.string.toast_already_first_page);
                reFlush(false, false);
            }
        } else {
            ToastUtil.showShortToast(this,R.string.toast_reading_ballcamera);
        }
    }

    /**
     *@desc 前往下一页的6张，已到最后一页时给予提示，并且将显示的序号加6*/
    public void setNextPage() {
        if (mPhotoesListFromBallCamera != null) {
            // With 14 links, position 6 moves to 12 (page 3). At 12, 12+6 >= 14 so it stays and
            // shows the last-page toast.
            if (mPosPreview + 6 >= mPhotoesListFromBallCamera.size()) {
                ToastUtil.showShortToast(this,R.string.toast_already_last_page);
                reFlush(false, false);
            } else {
                mPosPreview = mPosPreview + 6;
                operPreviewMission();

                int currPageNum = mPosPreview / 6 + 1;

                ToastUtil.showShortToast(this,String.format(getString(R.string.toast_curr_page_num), currPageNum));
            }
        } else {
            ToastUtil.showShortToast(this,R.string.toast_reading_ballcamera);
        }
    }

    /***
     * @desc 每秒检查预览图片是否已下载，并刷新对应的缩略图
     **/
    public void startTimerCheckDownloadFiles() {
        // Message 1 carries an item index, file path and decoded bitmap for updateItemBg. Message
        // 2 refreshes the camera list after deletes. Both then run on the UI thread, not the timer
        // thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1: {
                        updateItemBg(msg.arg1, msg.getData().getString("path"), msg.getData().getParcelable("bg"));
                        break;
                    }
                    case 2:
                        reflushListInBallCamara();
                        break;
                }
            }
        };
        // A daemon timer that first runs one second after scheduling, then every second. A
        // TimerTask can only be scheduled once, so this method must run only once per activity
        // instance.
        timerCheckDownloadFiles = new Timer(true);
        timerCheckDownloadFiles.schedule(taskCheckDownloadFiles, 1000, 1000);
    }

    /***
     * @param pos
     * @param path
     * @desc 标记该预览项已更新并设置缩略图
     **/
    public void updateItemBg(int pos, String path, Bitmap bg) {
        // The page may have been replaced between posting and handling, so a thumbnail is dropped
        // unless the item at its index is still the file it was made from.
        if (pos < mCurrentPreviewers.size() && path.equals(StaticValues.sElralioTempDirPath
                + getFileNameFromLink(mCurrentPreviewers.elementAt(pos).getmFileName()))) {
            mCurrentPreviewers.elementAt(pos).setIsUpdateBg(true);
            mCurrentPreviewers.elementAt(pos).setBg(bg);
            myAdapter.notifyDataSetChanged();
        }
    }


    TimerTask taskCheckDownloadFiles = new TimerTask() {
        public void run() {
            // A page turn replaces mCurrentPreviewers, so the walk keeps to the page it began on.
            Vector<MsgPreviewer> previewers = mCurrentPreviewers;
            if (previewers != null) {
                // Items already marked updated are skipped. Until the handler sets that mark, an
                // existing file is decoded and posted again on each tick. updateItemBg checks the
                // index and path before applying a result.
                for (int count = 0; count < previewers.size(); count++) {
                    if (!previewers.elementAt(count).isUpdateBg()) {
                        String fileName = getFileNameFromLink(previewers.elementAt(count).getmFileName());
                        String pathName = StaticValues.sElralioTempDirPath + fileName;
                        // Errors are caught per item, so one unreadable file does not end the scan
                        // of the rest of the page.
                        try {
                            File f = new File(pathName);
                            if (f.exists()) {
                                Bitmap bg = getBitmapFromFile(f, 264, 174);
                                Message msg = new Message();
                                msg.what = 1;
                                msg.arg1 = count;
                                Bundle bundle = new Bundle();
                                bundle.putString("path", pathName);
                                bundle.putParcelable("bg", bg);
                                msg.setData(bundle);
                                mHandler.sendMessage(msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    };

    /**
     *根据图片的filepath获取到一个压缩后的图片*/
    public Bitmap getBitmapFromFile(File dst, int width, int height) {
        // Two passes. The bounds-only decode fills outWidth and outHeight without loading pixels,
        // then a sample size is chosen, then the file is decoded for real and scaled to half the
        // requested size converted from dp to px. For 264 x 174 the limits are a 174 shorter side
        // and 45936 pixels, and the result is dip2px(132) by dip2px(87). It returns null for a
        // missing file or on OutOfMemoryError. With a non-positive width or height, opts stays
        // null and the file is decoded at full size.
        if (null != dst && dst.exists()) {
            BitmapFactory.Options opts = null;
            if (width > 0 && height > 0) {
                opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(dst.getPath(), opts);
                // 计算图片缩放比例
                final int minSideLength = Math.min(width, height);
                opts.inSampleSize = computeSampleSize(opts, minSideLength, width * height);
                opts.inJustDecodeBounds = false;
                opts.inInputShareable = true;
                opts.inPurgeable = true;
            }
            try {
                return Bitmap.createScaledBitmap(BitmapFactory.decodeFile(dst.getPath(), opts), DensityUtil.dip2px(this,width / 2),
                        DensityUtil.dip2px(this,height / 2), true);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Rounds the initial factor up: values up to 8 go to the next power of two (3 gives 4, 5 gives
     * 8), and larger values go to the next multiple of 8 (17 gives (17+7)/8*8 = 24).
     */
    public int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);

        int roundedSize;
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }
        return roundedSize;
    }

    private int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        // Worked example for 4000 x 3000 with 174 and 45936: lowerBound =
        // ceil(sqrt(12000000/45936)) = ceil(16.2) = 17, and upperBound = min(floor(4000/174),
        // floor(3000/174)) = min(22, 17) = 17. They overlap, so the result is 17, which
        // computeSampleSize rounds to 24.
        double w = options.outWidth;
        double h = options.outHeight;

        // The smallest factor that keeps the pixel count within maxNumOfPixels. A value of -1
        // means no pixel limit.
        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        // The largest factor that keeps both sides at least minSideLength. A value of -1 allows up
        // to 128.
        int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));

        // For a 100 x 100 image, upperBound is 0 and lowerBound is 1, so the pixel limit wins and
        // 1 is returned.
        if (upperBound < lowerBound) {
            // return the larger one when there is no overlapping zone.
            return lowerBound;
        }

        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }

    public void stopTimerCheckDownloadFiles() {
        // A cancelled Timer cannot be scheduled again, so thumbnails stop updating for the rest of
        // this instance.
        timerCheckDownloadFiles.cancel();
    }


    /***
     * @param list  included all preview previewers for detail config
     **/
    public Vector<MsgPreviewer> getPreviewerTargets(Vector<MsgPreviewer> list, int start, int end) {
        Vector<MsgPreviewer> myList = new Vector<>();
        // When start <= size <= end, it copies start..size-1 and pads with blank previewers up to
        // end - start items. With 14 items, start 12 and end 18, it returns items 12 and 13 plus
        // four blanks.
        if (list.size() >= start && end >= list.size()) {
            for (int count = start; count < list.size(); count++) {
                myList.add(list.elementAt(count));
            }
            for (int count = 0; count != end - list.size(); count++) {
                MsgPreviewer temp = new MsgPreviewer(" ", " ");
                myList.add(temp);
            }
        }
        // When end < size and 0 <= start <= end, it copies items start to end-1. Start 0 and end 6
        // on 14 items gives six items. Other combinations return an empty vector.
        if (start >= 0 && end < list.size()) {
            if (start >= 0 && start <= end) {
                for (int count = start; count != end; count++) {
                    myList.add(list.elementAt(count));
                }
            }
        }
        return myList;
    }


    public void resetCurrPreviewPos() {
        // Only moves paging back to the first page. Nothing is reloaded until operPreviewMission
        // runs.
        mPosPreview = 0;
    }

    public void setInPhotoMode() {
        if (myAdapter != null) {
            myAdapter.setPhotoMode();
        }
    }

    public void setInVideoMode() {
        if (myAdapter != null) {
            myAdapter.setVideomMode();
        }
    }

    /**
     *@param currNum 当前下载任务数量 */
    public void reFlushDownloadingNum(int currNum) {
        // Until the service is bound, the label reads "0" whatever count is passed.
        if (null != mDownloadService) {
            mDownloadingSum.setText(String.valueOf(currNum));
        } else {
            mDownloadingSum.setText("0");
        }
    }

    public void resetChoose() {
        // Clears the picked flag on every item of the current page, then redraws.
        myAdapter.resetChooesedItems();
        myAdapter.notifyDataSetChanged();
    }

    public void setCanChoose() {
        myAdapter.setisCanChoose(true);
    }

    public void setBanChoose() {
        myAdapter.setisCanChoose(false);
    }

    public Vector<MsgPreviewer> getChoosedTasks() {
        // Only items of the current page can be returned, since picks are stored on the page's
        // previewer objects.
        return getChoosedItem();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btPhotos:
                // Switching to photos returns to the first page, reloads that page's thumbnails
                // and clears picks. Without a camera list it only shows a toast.
                if (mPhotoesListFromBallCamera != null) {
                    isVideo = false;
                    reFlushPrevierList();
                    reFlush(true, true);
                    operPreviewMission();
                    resetChoose();
                } else
                   ToastUtil.showShortToast(this,R.string.toast_reading_ballcamera);
                break;
            case R.id.btVideos:
                // The video tab is not enabled here. It only shows a toast, so isVideo stays false
                // on this path.
                ToastUtil.showShortToast(this,R.string.toast_not_open_function);
                break;
            case R.id.btLastpage:
                setLastPage();
                break;
            case R.id.btNextpage:
                setNextPage();
                break;
            case R.id.btCancel: { //cancel choosing
                // reFlush with isFirstStep true clears all picks and hides the selection toolbar.
                isFirstStep = true;
                reFlush(false, false);
                break;
            }
            case R.id.btDownloadMe: { //downloading
                Vector<MsgPreviewer> tempV = getChoosedTasks();
                // Nothing is queued when no item is picked. Picks are cleared either way while
                // selection mode stays on.
                if (tempV.size() > 0) {
                    addDownloadTask(tempV);
                    isDownloading = true;
                    ToastUtil.showLongToast(this,R.string.toast_downloading);

                }
                resetChoose();
                break;
            }
            case R.id.btDelete: {//delete
                Vector<MsgPreviewer> tempV = getChoosedTasks();
                if (!(tempV.size() > 0)) {
                    ToastUtil.showShortToast(this,R.string.toast_no_items_be_choosed);
                } else {
                    // The counter is set before any request is sent, so the callbacks can count
                    // down to exactly zero. With three picks, the third reply brings it from 1 to
                    // 0 and triggers the refresh.
                    mDeletingPhotoesSum = tempV.size();
                    for (int count = 0; count < tempV.size(); count++) {
                        deletePhotoInBallCamera(tempV.elementAt(count).getmFileName());
                    }
                }
                break;
            }
            case R.id.btMore: { // more
                // Selection mode is only entered once the camera list has loaded.
                if (mPhotoesListFromBallCamera != null) {

                    isFirstStep = false;

                    reFlush(false, false);
                } else {
                    ToastUtil.showShortToast(this,R.string.toast_reading_ballcamera);
                }
                break;
            }
            case R.id.btBackToMainDlg:
                stopDownloadService();
                break;
            case R.id.btDownloadingMissionList:
                // The mission list opens only after the camera list has loaded.
                if (mPhotoesListFromBallCamera != null) {
                    Intent intent = new Intent(this, DownloadActivity.class);
                    startActivity(intent);
                }else
                    ToastUtil.showShortToast(this,R.string.toast_reading_ballcamera);
                break;
            default:
                break;
        }
    }

    /**
     *@desc 通过服务端删除BallCamera上的照片*/
    public void deletePhotoInBallCamera(final String photoName) {
        // Sends a GET to the camera's image base address plus the name and "?act=rm". Success and
        // failure both count down, so the list refresh still happens when some deletes fail.
        ToastUtil.showLongToast(this, "2131231116" + photoName + "....");
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.GET,
                StaticValues.sBallCameraImagesIPAdress + photoName + "?act=rm",
                new RequestCallBack<File>() {
                    @Override
                    public void onSuccess(ResponseInfo<File> responseInfo) {

                        ToastUtil.showLongToast(getApplicationContext(), photoName + "2131231115");
                        mDeletingPhotoesSum--;
                        // The counter is clamped at 0. Message 2 is posted one second later and
                        // makes the handler call reflushListInBallCamara.
                        if (mDeletingPhotoesSum <= 0) {
                            mDeletingPhotoesSum = 0;
                            ToastUtil.showLongToast(getApplicationContext(), R.string.toast_all_deleted_and_reflush_myface);
                            mHandler.sendEmptyMessageDelayed(2, 1000);
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        ToastUtil.showLongToast(getApplicationContext(), photoName + "2131231114");

                        mDeletingPhotoesSum--;
                        if (mDeletingPhotoesSum <= 0) {
                            mDeletingPhotoesSum = 0;
                            ToastUtil.showLongToast(getApplicationContext(), R.string.toast_all_deleted_and_reflush_myface);
                            mHandler.sendEmptyMessageDelayed(2, 1000);
                        }

                    }
                });
    }

    // ============================ Download Service ===================================
    public void RegisteDownloadingDetailsReceiver() {
        // Listens for download-detail broadcasts. stopDownloadService unregisters the receiver and
        // nulls the field, so it is unregistered at most once.
        mBroDownDetailsReceiver = new myReceiver();
        filterDownloadReceiver = new IntentFilter();
        filterDownloadReceiver.addAction(StaticValues.ELRALIO_DOWNLOADINGDETAIL_ACTION);
        registerReceiver(mBroDownDetailsReceiver, filterDownloadReceiver);
    }



    private ServiceConnection conn = new ServiceConnection() {
        // Binding success triggers the first camera list fetch, so the grid never loads without a
        // bound service.
        public void onServiceConnected(ComponentName name, IBinder service) {
            mDownloadService = (DownloadService.MyDownloadBinder) service;
            reflushListInBallCamara();
        }

        public void onServiceDisconnected(ComponentName name) {
            // Afterwards, reFlushDownloadingNum shows "0", and the mission-queuing methods must
            // not run until the service connects again.
            mDownloadService = null;

        }
    };

    public void startDownloadService() {
        Intent intent = new Intent(this, DownloadService.class);
        // BIND_AUTO_CREATE starts the service if it is not running, and the binding lasts until
        // unbindService in stopDownloadService.
        bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    public void stopDownloadService() {
        // Tears down only once: conn is set to null after unbinding, so later calls from
        // onBackPressed, onKeyDown or onDestroy skip the block and only call finish. The binding is
        // released even if the service never connected.
        if(conn != null) {
            timerCheckDownloadFiles.cancel();
            if (mBroDownDetailsReceiver != null) {
                unregisterReceiver(mBroDownDetailsReceiver);
                mBroDownDetailsReceiver = null;
            }
            if (conn != null) {
                unbindService(conn);
                conn = null;
            }
            System.gc();
        }
        ThumbnailActivity.this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // When the activity was finished by stopDownloadService, conn is already null here, so
        // only finish runs again.
        stopDownloadService();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //监听按键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            stopDownloadService();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     *@return  返回装载被选中的列表
     *
     *@desc 获取到列表中被选中的item*/
    public Vector<MsgPreviewer> getChoosedItem() {
        // Delegates to the adapter, which scans mCurrentPreviewers for picked items.
        return myAdapter.getChoosedItems();
    }

    /**
     *@desc 从ballCamera上刷新list列表  */
    public void reflushListInBallCamara() {
        // Clears the shared xUtils HTTP cache first, so the list request is not answered from an
        // earlier cached response, for instance right after deletes.
        HttpUtils.sHttpCache.clear();
        CameraUtil.newInstance().getResource(CameraUtil.newInstance().
                new CameraResultCallBack(CameraUtil.Type.image) {

            @Override
            public void onSuccess(List<String> list) {
                if (list.size() > 0) {
                    // The base address used for deletes is the first link cut before its last 'I'.
                    // For "a/b/IMG7.JPG", this gives "a/b/", as long as the name holds no later
                    // 'I'. An empty list leaves the old address in place.
                    StaticValues.sBallCameraImagesIPAdress = list.get(0).substring(0, list.get(0).lastIndexOf("I"));
                }
                // The null check tells a first load from a refresh, and only the toast differs.
                if (mPhotoesListFromBallCamera == null) {
                    ToastUtil.showLongToast(getApplicationContext(), R.string.toast_ballcamera_connect_succ);
                } else {
                    ToastUtil.showLongToast(getApplicationContext(), R.string.toast_reflushing_photo);
                }
                // The whole list is replaced but mPosPreview is kept, so a refresh after deletes
                // reloads the same page position.
                mPhotoesListFromBallCamera = new Vector<String>();
                for (String str : list) mPhotoesListFromBallCamera.add(str);
                // Attaches the adapter on each successful fetch, then builds the page and queues
                // its thumbnails.
                initPreviewGrid();
                operPreviewMission();
                myAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String errorMessage) {
                ToastUtil.showLongToast(getApplicationContext(), R.string.toast_ballcamera_connect_failed);

            }
        });
    }

    public void initPreviewGrid() {
        mGridview.setAdapter(myAdapter);
    }

    /***
     * @desc 预览图网格的适配器，支持选择模式
     **/
    public class MyAdapter extends BaseAdapter {
        private String modePhoto = "photo";
        private String modeVideo = "video";
        /**
         * The mode is compared with equals. Only photo mode opens a preview on tap.
         */
        private String mMode = modePhoto;
        private LayoutInflater myInflater;
        private boolean isCanChoose = false;
        private Context context;

        public MyAdapter(Context c) {
            myInflater = LayoutInflater.from(c);
            context = c;
        }

        public void resetChooesedItems() {
            for (int count = 0; count != mCurrentPreviewers.size(); count++) {
                mCurrentPreviewers.elementAt(count).setIsChoosed(false);
            }
        }

        public Vector<MsgPreviewer> getChoosedItems() {
            Vector<MsgPreviewer> temp = new Vector<MsgPreviewer>();
            for (int count = 0; count != mCurrentPreviewers.size(); count++) {
                if (mCurrentPreviewers.elementAt(count).isChoosed()) {
                    temp.add(mCurrentPreviewers.elementAt(count));
                }
            }
            return temp;
        }

        public void setPhotoMode() {
            mMode = modePhoto;
        }

        public void setVideomMode() {
            mMode = modeVideo;
        }

        public void setisCanChoose(boolean IsCanChoose) {
            this.isCanChoose = IsCanChoose;
        }

        public boolean isCanChoose() {
            return this.isCanChoose;
        }

        @Override
        public int getCount() {
            return mCurrentPreviewers.size();
        }

        @Override
        public Object getItem(int position) {
            return mCurrentPreviewers.elementAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Each call inflates a new item view and rebinds its check mark, thumbnail and click
            // listener from the item at this position.
            View view = myInflater.inflate(R.layout.share_item_preview, null);
            // The check mark is shown only in selection mode, with its pressed or unpressed icon
            // following the item's picked flag.
            if (!isFirstStep) {//not first step
                view.findViewById(R.id.icFilechoosed).setVisibility(View.VISIBLE);
                if (mCurrentPreviewers.elementAt(position).isChoosed()) {
                    view.findViewById(R.id.icFilechoosed).setBackgroundResource(R.mipmap.ic_choose_pressed);
                } else {
                    view.findViewById(R.id.icFilechoosed).setBackgroundResource(R.mipmap.ic_choose_press);
                }
            } else {    //first step
                view.findViewById(R.id.icFilechoosed).setVisibility(View.INVISIBLE);
            }
            ((ImageButton) view.findViewById(R.id.btFilepreview)).setImageBitmap(mCurrentPreviewers.elementAt(position).getBg());
            addmListener(((ImageButton) view.findViewById(R.id.btFilepreview)), position);
            return view;
        }

        public void addmListener(ImageButton st, final int pos) {
            st.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In selection mode a tap toggles the item's pick and redraws. In browse photo
                    // mode it opens PreViewOnePicActivity with type "temp" and the item's file
                    // name. In browse video mode the tap does nothing.
                    if (isCanChoose()) {  //set default command can use
                        if (mCurrentPreviewers.elementAt(pos).isChoosed()) {
                            mCurrentPreviewers.elementAt(pos).setIsChoosed(false);
                        } else {
                            mCurrentPreviewers.elementAt(pos).setIsChoosed(true);
                        }
                        notifyDataSetChanged();
                    } else if (mMode.equals(modePhoto)) {
                        Intent intent = new Intent(context, PreViewOnePicActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("type", "temp");
                        bundle.putString("photoPath", mCurrentPreviewers.elementAt(pos).getmFileName());
                        intent.putExtras(bundle);
                        context.startActivity(intent);
                    }

                }
            });
        }
    }

    public class myReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(StaticValues.ELRALIO_DOWNLOADINGDETAIL_ACTION)) {
                // The extra must hold a serializable list of DMission.
                List<DMission> list = (List<DMission>) intent.getSerializableExtra("DownloadingMissionsDetail");
                int downloadingSum = 0;
                for (int count = 0; count != list.size(); count++) {
                    // Only missions whose progress is neither 1.0 nor -1.0 count as running.
                    // Progress values 0.4, 1.0 and -1.0 give a count of 1, and an empty list gives
                    // 0.
                    if (list.get(count).getmCurrProcess() != 1.0 && list.get(count).getmCurrProcess() != -1.0) {
                        downloadingSum++; //下载的条目表示仍然有进度小于1且不等于-1的
                    }
                }
                if (downloadingSum != 0) {
                    isDownloading = true;
                } else {
                    isDownloading = false;
                }
                mDownloadingSum.setText(String.valueOf(downloadingSum));
            }
        }

    }

    /**
     *@desc 将照片的Key以json形式保存在本地*/
    public void savePhotoesKeyInLocal(List<String> list) {
        // Stores the list as a JSON array under the preference key "LocalPhoto".
        // readPhotoKeyInLocal reads it back.
        Gson gson = GsonUtil.getGson();
        String json = gson.toJson(list);
        PreferenceUtil.putString("LocalPhoto", json);
    }

    public List<String> readPhotoKeyInLocal() {
        List<String> list = null;
        String json = PreferenceUtil.getString("LocalPhoto");
        // Returns null when nothing is stored or the stored text is blank, otherwise the parsed
        // list of strings.
        if (!StringUtil.isBlank(json)) {
            Gson gson = GsonUtil.getGson();
            list = gson.fromJson(json, new TypeToken<List<String>>() {
            }.getType());
        }
        return list;
    }

    /***
     * @desc 从链接中获取文件名字
     **/
    public String getFileNameFromLink(String link) {
        // Returns the text after the last '/'. "a/b/IMG7.JPG" gives "IMG7.JPG", a link with no '/'
        // is returned whole (lastIndexOf gives -1, plus 1 is 0), and a link ending in '/' gives an
        // empty string.
        String myFileName = link.substring(link.lastIndexOf("/") + 1, link.length());
        return myFileName;
    }

}
