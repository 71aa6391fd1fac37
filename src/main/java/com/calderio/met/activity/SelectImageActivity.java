/*
 * Shows the device's images grouped by folder so the user can pick one. initView registers on the
 * event bus, sets the layout and, when external storage is present, starts AsnycLoadImage. That
 * task queries MediaStore for JPEG and PNG rows and builds one ImageFloderModel per distinct
 * parent folder, with a count of that folder's image files. onPostExecute then fills the grid from
 * the folder with the most images and builds the folder popup. Tapping the bottom bar opens the
 * popup over a dimmed window, and picking a folder through selected() swaps the grid contents.
 */
package com.calderio.met.activity;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calderio.met.R;
import com.calderio.met.adapter.SelectImageAdapter;
import com.calderio.met.base.BaseActivity;
import com.calderio.met.event.DeliverImagePathEvent;
import com.calderio.met.eventbus.EventBus;
import com.calderio.met.model.ImageFloderModel;
import com.calderio.met.popwindow.PopupWindowListImageDir;
import com.calderio.met.utils.SDCardUtils;
import com.calderio.met.utils.ScreenUtils;
import com.calderio.met.utils.ToastHelper;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class SelectImageActivity extends BaseActivity implements PopupWindowListImageDir.OnImageDirSelected {
    private ProgressDialog mProgressDialog;
    /**
     * Parent folders already turned into an ImageFloderModel during the scan, so each folder
     * appears once in mImageFloders and is counted once in totalCount.
     */
    private HashSet<String> mDirPaths = new HashSet<>();
    private List<ImageFloderModel> mImageFloders = new ArrayList<>();
    private GridView mGirdView;
    private SelectImageAdapter mAdapter;
    /**
     * Highest per-folder image count seen so far in the scan; mImgDir is the folder holding it,
     * which the grid shows first.
     */
    private int mPicsSize;
    private File mImgDir;
    private List<String> mImgs;
    private RelativeLayout mBottomLy;
    private TextView mChooseDir;
    private TextView mImageCount;
    private PopupWindowListImageDir mPopupWindowListImageDir;
    private int mScreenHeight;
    /**
     * Sum of the per-folder counts, e.g. folders with 3 and 5 matching files give 8. The counts
     * come from listing each folder by suffix, so they can differ from the number of MediaStore
     * rows.
     */
    int totalCount = 0;

    @Override
    public void initView() {
        super.initView();
        // Unregistered in onDestroy; while registered, a DeliverImagePathEvent on the bus reaches
        // onEventMainThread, which finishes the activity.
        EventBus.getDefault().register(SelectImageActivity.this);
        setContentView(R.layout.activity_select_image);
        mGirdView = (GridView) findViewById(R.id.gridView_image);
        mChooseDir = (TextView) findViewById(R.id.tv_choose_dir);
        mImageCount = (TextView) findViewById(R.id.tv_total_count);
        mBottomLy = (RelativeLayout) findViewById(R.id.rl_bottom_bar);

        getImages();
    }

    private void getImages() {
        if (!SDCardUtils.isSDCardEnable()) {
            ToastHelper.showToastSafe("我的良辰呀,你居然没有外部存储");
            return;
        }

        new AsnycLoadImage().execute("");
    }

    @Override
    public void initListener() {
        super.initListener();
        mBottomLy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // No folder list yet: the scan has not ended, or never ran without external storage.
                if (mPopupWindowListImageDir == null)
                    return;
                // Showing the popup lowers the window alpha to 0.3; the dismiss listener set in
                // initPopupWindowListDir puts it back to 1.0.
                mPopupWindowListImageDir.setAnimationStyle(R.style.anim_popwindow);
                mPopupWindowListImageDir.showAsDropDown(mBottomLy, 0, 0);
                //设置背景颜色变暗
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 0.3f;
                getWindow().setAttributes(lp);
            }
        });
    }

    @Override
    public void initData() {
        super.initData();
        // The folder popup's height is 70% of this value, so it has to be set before the scan ends
        // and initPopupWindowListDir runs.
        mScreenHeight = ScreenUtils.getScreenHeight(SelectImageActivity.this);
    }

    //事件监听
    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    public void selected(ImageFloderModel folder) {
        mImgDir = new File(folder.getDir());
        // Re-reads the chosen folder from disk with the same case-sensitive suffix test as the
        // scan, so a name ending in .JPG is left out.
        mImgs = Arrays.asList(mImgDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                if (filename.endsWith(".jpg") || filename.endsWith(".png") || filename.endsWith(".jpeg"))
                    return true;
                return false;
            }
        }));
        mAdapter = new SelectImageAdapter(getApplicationContext(), mImgs, mImgDir.getAbsolutePath());
        mGirdView.setAdapter(mAdapter);
        // The count shown is the one stored at scan time, while mImgs was just listed again, so
        // the two can differ if the folder changed since.
        mImageCount.setText(folder.getCount() + "张");
        mChooseDir.setText(folder.getName());
        mPopupWindowListImageDir.dismiss();
    }

    /**
     * 为VIew绑定数据
     */
    private void initGridViewDatas() {
        // mImgDir stays null when the query gave no rows or every folder listed zero matching
        // files, because only a count above the running maximum, which starts at 0, sets it.
        if (mImgDir == null) {
            ToastHelper.showToastSafe("我的良辰呀,一张图片没扫描到");
            return;
        }

        // The same suffix filter as the scan and selected() use.
        mImgs = Arrays.asList(mImgDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                if (filename.endsWith(".jpg") || filename.endsWith(".png") || filename.endsWith(".jpeg"))
                    return true;
                return false;
            }
        }));

        mAdapter = new SelectImageAdapter(getApplicationContext(), mImgs, mImgDir.getAbsolutePath());
        mGirdView.setAdapter(mAdapter);
        // Shows the total over all folders, not the count of the folder in the grid; selected()
        // later replaces it with a per-folder count.
        mImageCount.setText(totalCount + "张");
    }

    private void initPopupWindowListDir() {
        // Width fills the parent and height is 70% of the screen, e.g. 1920 pixels gives 1344. The
        // popup gets the mImageFloders list filled by the scan, even when it is empty.
        mPopupWindowListImageDir = new PopupWindowListImageDir(ViewGroup.LayoutParams.MATCH_PARENT, (int) (mScreenHeight * 0.7),
                mImageFloders, LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_list_image_dir, null));

        mPopupWindowListImageDir.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1.0f;
                getWindow().setAttributes(lp);
            }
        });

        mPopupWindowListImageDir.setOnImageDirSelected(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //友盟集成
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        //友盟集成
        MobclickAgent.onPause(this);
    }

    class AsnycLoadImage extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = ProgressDialog.show(SelectImageActivity.this, null, "正在加载...");
        }

        @Override
        protected String doInBackground(String... params) {
            String firstImage = null;
            Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            ContentResolver mContentResolver = SelectImageActivity.this.getContentResolver();
            //只查询jpeg和png的图片
            String selection = "mime_type=? or mime_type=?";
            String[] selectionargs = {"image/jpeg", "image/png"};
            //按修改时间排序
            Cursor mCursor = mContentResolver.query(mImageUri, null, selection, selectionargs, MediaStore.Images.Media.DATE_MODIFIED);
            while (mCursor.moveToNext()) {
                //获取图片的路径
                String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                if (firstImage == null) {
                    firstImage = path;
                }

                //获取该图片的父路径名
                File parentFile = new File(path).getParentFile();
                if (parentFile == null) {
                    continue;
                }
                String dirPath = parentFile.getAbsolutePath();
                ImageFloderModel imageFloder;
                // Later rows from a folder already seen add nothing, because that folder's whole
                // listing was counted on its first row.
                if (mDirPaths.contains(dirPath)) {
                    continue;
                } else {
                    mDirPaths.add(dirPath);
                    imageFloder = new ImageFloderModel();
                    imageFloder.setDir(dirPath);
                    imageFloder.setFirstImagePath(path);

                }
                // Counts files whose names end in .jpg, .png or .jpeg, case-sensitive; a null
                // listing, as File.list returns for an unreadable folder, counts as zero.
                String[] array = parentFile.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        if (filename.endsWith(".jpg") || filename.endsWith(".png") || filename.endsWith(".jpeg"))
                            return true;
                        return false;
                    }
                });
                int picSize = 0;
                if (array != null) {
                    picSize = array.length;
                }
                //图片总数
                totalCount += picSize;

                imageFloder.setCount(picSize);
                mImageFloders.add(imageFloder);

                // Strictly greater, so on a tie the folder met first keeps the grid: two folders
                // with 5 images each leave mImgDir on the first.
                if (picSize > mPicsSize) {
                    mPicsSize = picSize;
                    mImgDir = parentFile;
                }
            }

            mCursor.close();

            mDirPaths = null;

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Runs on the main thread after the scan: it closes the dialog, fills the grid from
            // the largest folder, then builds the popup from the finished folder list.
            mProgressDialog.dismiss();

            initGridViewDatas();

            initPopupWindowListDir();
        }


    }

    /**
     * 收到图片路径事件后关闭此页面
     */
    public void onEventMainThread(DeliverImagePathEvent deliverImagePathEvent) {
        finish();
    }


}
