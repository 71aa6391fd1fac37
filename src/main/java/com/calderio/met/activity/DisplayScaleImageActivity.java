/*
 * Shows a swipeable full-screen pager of images whose paths or URLs come in the launching intent.
 * For local images each page carries a checked flag that the checkbox toggles, and the flag is
 * kept across swipes. When the back button is pressed or a NotifyDisplayScaleImageActivity event
 * arrives, local mode posts the still-unchecked images in a DeliverLargeImageParams event and then
 * finishes. The event bus registration made in onCreate is undone in onDestroy.
 */
package com.calderio.met.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calderio.met.R;
import com.calderio.met.base.BaseFragment;
import com.calderio.met.event.DeliverLargeImageParams;
import com.calderio.met.event.NotifyDisplayScaleImageActivity;
import com.calderio.met.eventbus.EventBus;
import com.calderio.met.fragment.ScaleImageFragment;
import com.calderio.met.view.photodraweeview.MultiTouchViewPager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DisplayScaleImageActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
	private TextView tv_pageNum;
	private ImageView mCheckBox;
	private TextView tv_backBtn;
	private MultiTouchViewPager mViewPager;
	private List<String> mImageList = new ArrayList<String>();
	private List<BaseFragment> fragmentList = new ArrayList<BaseFragment>();
	private MyFrageStatePagerAdapter adapter;
	/**
	 * Keyed by page index, with true meaning the image stays selected; it is filled only in local
	 * mode.
	 */
	private SparseArray<Boolean> selectState = new SparseArray<Boolean>();
	/**
	 * When true, selection is off: the checkbox is hidden and nothing is posted on close.
	 */
	private boolean isNetUrl = false;
	/**
	 * Tracks the visible page so a checkbox click toggles that page's flag.
	 */
	private int currentPos = 0;
	/**
	 * Reused list: it is cleared and refilled before each post, so every posted event holds this
	 * same instance.
	 */
	private List<String> unSelectImg = new LinkedList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
		// initView must run first, because initListener and initData use the views it looks up.
		initView();
		initListener();
		initData();
	}

	public void initView() {
		setContentView(R.layout.activity_scale_image);
		tv_pageNum = (TextView) findViewById(R.id.tv_pageNum);
		mViewPager = (MultiTouchViewPager) findViewById(R.id.viewpager_images);
		mCheckBox = (ImageView) findViewById(R.id.img_checkbox);
		tv_backBtn = (TextView) findViewById(R.id.tv_Btn_back);
	}

	public void initListener() {
		mViewPager.addOnPageChangeListener(this);
		tv_backBtn.setOnClickListener(this);
		mCheckBox.setOnClickListener(this);
	}

	public void initData() {
		// The caller must supply LARGE_IMAGE_LIST, since the addAll below needs a list.
		ArrayList<String> images = getIntent().getStringArrayListExtra("LARGE_IMAGE_LIST");
		mImageList.clear();
		mImageList.addAll(images);

		isNetUrl = getIntent().getBooleanExtra("IS_NET_URL", false);
		int position = getIntent().getIntExtra("CLICK_POSITION", 0);
		currentPos = position;
		// The label is 1-based: CLICK_POSITION 2 with 5 images shows "3/5".
		tv_pageNum.setText((position + 1) + "/" + mImageList.size());
		fragmentList.clear();
		selectState.clear();
		for (int pos = 0; pos < mImageList.size(); pos++) {
			// Every fragment receives the clicked position, not its own index.
			BaseFragment imageFragment = ScaleImageFragment.newInstance(mImageList.get(pos), isNetUrl, position);
			fragmentList.add(imageFragment);
			if (!isNetUrl) {// 是否为从网络过来的图片
				// Every local image starts checked, so the first page shown also starts with the
				// checked icon.
				selectState.put(pos, true);
				mCheckBox.setImageResource(R.mipmap.icon_checked);
			}
		}
		adapter = new MyFrageStatePagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(adapter);
		mViewPager.setCurrentItem(position);
		if (!isNetUrl) {
			mCheckBox.setVisibility(View.VISIBLE);
		} else {
			mCheckBox.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		currentPos = position;
		if (!isNetUrl) {
			// Unboxing is safe here because local mode put an entry for every index from 0 to
			// size-1.
			if (selectState.get(position)) {
				mCheckBox.setImageResource(R.mipmap.icon_checked);
			} else {
				mCheckBox.setImageResource(R.mipmap.icon_unchecked);
			}
		}
		int sum = mImageList.size();
		tv_pageNum.setText((position + 1) + "/" + sum);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_Btn_back:
			if (!isNetUrl) {
				getUnSelectImgList(selectState, mImageList);
				EventBus.getDefault().post(new DeliverLargeImageParams(unSelectImg));
			}
			finish();
			break;
		case R.id.img_checkbox:
			if (!isNetUrl) {
				// Flips the flag for the visible page and sets the icon to match, so the two stay
				// in step.
				if (selectState.get(currentPos)) {
					mCheckBox.setImageResource(R.mipmap.icon_unchecked);
					selectState.put(currentPos, false);
				} else {
					mCheckBox.setImageResource(R.mipmap.icon_checked);
					selectState.put(currentPos, true);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Serves the fragments prebuilt in initData, so the page count always equals the number of
	 * images.
	 */
	private class MyFrageStatePagerAdapter extends FragmentStatePagerAdapter {

		public MyFrageStatePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return fragmentList.get(position);
		}

		@Override
		public int getCount() {
			return fragmentList.size();
		}

	}

	/**
	 * Treats loop indexes as keys, which works because selectState holds the contiguous keys
	 * 0..n-1. For example, flags {0:true, 1:false, 2:false} over images a, b, c give [b, c].
	 */
	private void getUnSelectImgList(SparseArray<Boolean> selectState, List<String> mImageList) {
		unSelectImg.clear();
		for (int i = 0; i < selectState.size(); i++) {
			if (!selectState.get(i)) {
				unSelectImg.add(mImageList.get(i));
			}
		}
	}

	/**
	 * Does the same as the back button, for callers that close this screen through the event bus.
	 */
	public void onEventMainThread(NotifyDisplayScaleImageActivity event) {
		if (!isNetUrl) {
			getUnSelectImgList(selectState, mImageList);
			EventBus.getDefault().post(new DeliverLargeImageParams(unSelectImg));
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
}
