/*
 * Shows one photo, decoded from a file in one of two directories that the intent's "type" extra
 * selects.
 */
package com.app.ehang.copter.activitys.share.activitys;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.share.value.StaticValues;

/***
 * @desc 预览一张照片：type 为 "temp" 时取临时目录中的预览文件，为 "real" 时取已下载的照片
 **/
public class PreViewOnePicActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_preview_one_pic);
        Bundle bundle = getIntent().getExtras();
        // Any type other than "real", including a missing one, selects the temp directory.
        // photoPath is joined to the directory by plain string concatenation. The launching intent
        // must carry extras, because getExtras is used without a check.
        String dirPath = "real".equals(bundle.getString("type")) ? StaticValues.sElralioRealPhotoDirPath : StaticValues.sElralioTempDirPath;
        ((ImageView) findViewById(R.id.ivPreviewPic)).setImageBitmap(BitmapFactory.decodeFile(dirPath + bundle.getString("photoPath")));
    }
}
