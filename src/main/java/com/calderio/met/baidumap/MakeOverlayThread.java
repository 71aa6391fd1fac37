/*
 * Turns a list of friends into avatar markers on a Baidu map on a background thread, with an
 * optional callback on a caller-supplied Handler when the loop ends. run walks the list and hands
 * each friend with coordinates, other than the one matching the stored username, to
 * makeFriendOverlay. makeFriendOverlay renders one shared inflated layout into a bitmap for the
 * marker icon. Another thread stops the work through setIsRunning(false), and the markers this run
 * added are then removed.
 */
package com.calderio.met.baidumap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLng;
import com.calderio.met.R;
import com.calderio.met.downloadImage.ImageLoader;
import com.calderio.met.model.DistancFriendsModel;
import com.calderio.met.utils.BitmapUtil;
import com.calderio.met.utils.FileUtils;
import com.calderio.met.utils.SharedPreferencedUtils;
import com.calderio.met.view.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class MakeOverlayThread extends Thread {

	private Context context;
	private Handler handler;
	/**
	 * Volatile so a stop set from another thread is seen here; it is checked before and after each
	 * slow step, and run sets it false when it ends.
	 */
	private volatile Boolean isRunning = true;
	private BaiduMap baiduMap;
	private RelativeLayout mapOverlayLayout;
	private ImageLoader imageLoader;
	private CircleImageView overlayHeaderImgView;
	private ThreadRunFinish runFinish;
	private Bitmap bgBitmap ;
	private List<DistancFriendsModel.FriendModel> list;
	/**
	 * Records each overlay this run puts on the map, so removeAdded can take off exactly these.
	 */
	private final List<Overlay> added = new ArrayList<Overlay>();
	public MakeOverlayThread(List<DistancFriendsModel.FriendModel> list ,Context context ,BaiduMap baiduMap,Handler handler){
		this.list = list;
		this.context = context;
		this.handler = handler;
		this.baiduMap = baiduMap;
		imageLoader = ImageLoader.getInstance(context);
		// Inflated once and reused for every marker: each icon is a snapshot of this layout taken
		// right after its avatar is set, so markers must be drawn one at a time.
		mapOverlayLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.map_overlay_layout, null);
		overlayHeaderImgView = (CircleImageView) mapOverlayLayout.findViewById(R.id.overlay_header_image);
	}

	@Override
	public void run() {
		super.run();
		int count = 0;
		for (DistancFriendsModel.FriendModel fm : list) {
			count++;
			try {
				// Pauses 500 ms after every tenth friend (count = 10, 20, ...), so a list of 25
				// friends gets two pauses.
				if(count % 10 == 0){
					Thread.sleep(500);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (!isRunning){
				break;
			}else{
				// Skips the friend whose phone number equals the value stored under "username";
				// getPhonenum must not be null here.
				if (!fm.getPhonenum().equals(SharedPreferencedUtils.getString(context, "username")) ) {
					if(fm.getLon() != null && fm.getLat() != null){
						// Double.valueOf throws NumberFormatException if either stored coordinate
						// is not numeric, which ends the thread.
						LatLng point = new LatLng(Double.valueOf(fm.getLon()),Double.valueOf(fm.getLat()));
						Bundle bundle = new Bundle();
						bundle.putString("u_id", fm.getFriend_id());
						bundle.putString("friend", "true");
						bundle.putString("phoneNum", fm.getPhonenum());
						bundle.putString("nickName", fm.getNickname());
						bundle.putString("small", fm.getAvator());
						bundle.putString("id", fm.getId());
						bundle.putString("thumb", fm.getThumb());
						// A false result means a stop was seen inside makeFriendOverlay, so the
						// loop ends.
						Boolean markerAdded = makeFriendOverlay(point,fm.getAvator(),bundle, false);
						if(!markerAdded){//添加marker时线程停止
							break;
						}
					}
				}
			}
		}
		// A stopped run takes off the markers it added, and only those: what was drawn after the
		// stop (the self marker, a newer run's friends) stays.
		if(!isRunning){
			removeAdded();
		}
		if(runFinish != null){
			// Posted through the handler so the callback runs on that handler's thread rather than
			// on this one.
			handler.post(new Runnable() {
				@Override
				public void run() {
					runFinish.runFinish();
				}
			});
		}
		// Lets getIsRunning report false once the run has ended, whether it finished or was
		// stopped.
		isRunning = false;
	}
	private Boolean makeFriendOverlay(LatLng latlng, String imgUri,Bundle bundle, Boolean moveCenter) {
		Bitmap headerImg = null;
		if (imgUri != null) {
			// Tries the avatar cached on external storage first and falls back to the image loader
			// only when that decode yields null.
			headerImg = BitmapFactory.decodeFile(FileUtils.getExternalStorageHeaderPath(imgUri));
			if (headerImg == null) {
				headerImg = imageLoader.loadImage(imgUri);
			}
		}
		if (!isRunning){
			return false;
		}else{
			if (headerImg != null && imgUri != null) {
				overlayHeaderImgView.setImageBitmap(headerImg);
			} else {
				overlayHeaderImgView.setImageResource(R.mipmap.defualt_avator);
			}
			// The icon is built from the layout's current state, so the avatar must be set on the
			// view before this call; bgBitmap holds only the latest icon.
			bgBitmap = BitmapUtil.getViewLayoutToBitmap(context,mapOverlayLayout);
			BitmapDescriptor bitmapDes = BitmapDescriptorFactory.fromBitmap(bgBitmap);
			
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.extraInfo(bundle);
			markerOptions.position(latlng).icon(bitmapDes).draggable(true).title("好友");
			if(!isRunning){
				return false;
			}else{
				added.add(baiduMap.addOverlay(markerOptions));
				// A stop that arrives during addOverlay still takes this run's markers off.
				if(!isRunning){
					removeAdded();
					return false;
				}
				return true;
			}
		}
	}
	private void removeAdded() {
		for (Overlay overlay : added) {
			overlay.remove();
		}
	}
	/**
	 * 使线程停止
	 * @param isRunning
	 */
	public void setIsRunning(Boolean isRunning){
		this.isRunning = isRunning;
	}
	public Boolean getIsRunning(){
		return isRunning;
	}
	/**
	 * 设置线程结束后的回调接口
	 * @param runFinish
	 */
	public void setRunFinish(ThreadRunFinish runFinish){
		this.runFinish = runFinish;
	}
	public interface ThreadRunFinish{
		/**
		 * 加载用户头像线程结束;显示全部用户头像
		 */
		void runFinish();
	}
}
