/*
 * Serves a fixed, caller-built list of page views to a ViewPager, adding a page to the container
 * when shown and removing it when dropped. GridAdapter is an inner class, so creating one needs an
 * outer instance; the no-argument constructor supplies that instance without pages. Each grid cell
 * forwards a tap through OnClickAvatorListener.
 */
package com.calderio.met.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.calderio.met.R;
import com.calderio.met.base.CommonBaseAdater;
import com.calderio.met.base.CommonBaseViewHolder;
import com.calderio.met.model.DistancFriendsModel;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * 附近好友头像的ViewPager适配器
 * Each page is an already inflated view holding a grid of up to four friends (GridAdapter).
 */
public class AwatarViewPagerAdapter extends PagerAdapter {

    /**
     * Kept by reference. When null, getCount reports zero pages.
     */
    private List<View> views;

    public interface OnClickAvatorListener {
        /**
         * Receives the friend bound to the tapped cell.
         */
        void OnClickAvator(DistancFriendsModel.FriendModel friendModel);
    }

    /**
     * Only serves as the outer instance for creating a GridAdapter.
     */
    public AwatarViewPagerAdapter() {
    }

    public AwatarViewPagerAdapter(Context context, List<View> views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        return views == null ? 0 : views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key object is the view itself, so identity is the test.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        // The same View instance is added each time. destroyItem must remove it before the page is
        // shown again, because a view can have only one parent.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * 一页中的好友头像网格
     * A cell shows the friend's avatar and nickname; tapping it reports the friend.
     */
    public class GridAdapter extends CommonBaseAdater<DistancFriendsModel.FriendModel> {

        /**
         * Stays null until setListener is called; taps before that are ignored.
         */
        private OnClickAvatorListener listener;

        public GridAdapter(Context context, List<DistancFriendsModel.FriendModel> datas) {
            super(context, datas);
            setResource(R.layout.gridview_item_awatar);
        }

        public void setListener(OnClickAvatorListener listener) {
            this.listener = listener;
        }

        @Override
        public void convert(CommonBaseViewHolder holder, final DistancFriendsModel.FriendModel bean) {
            SimpleDraweeView img_avator = holder.getView(R.id.img_awatar_item);
            GenericDraweeHierarchy hierarchy = img_avator.getHierarchy();
            // Set on every bind because rows are recycled.
            hierarchy.setRoundingParams(RoundingParams.asCircle());
            hierarchy.setPlaceholderImage(R.mipmap.defualt_avator);
            // The thumb URL is preferred, then the full avatar URL.
            String avatorUrl = bean.getThumb() != null ? bean.getThumb() : bean.getAvator();
            if (avatorUrl != null) {
                img_avator.setImageURI(Uri.parse(avatorUrl));
            } else {
                img_avator.setImageURI(Uri.parse("res:///" + R.mipmap.defualt_avator));
            }
            holder.setText(R.id.tv_awatar_name, bean.getNickname());
            // A new listener on each bind replaces the one left by the row's previous friend, so a
            // tap reports the bean shown now.
            holder.getmConvertView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.OnClickAvator(bean);
                    }
                }
            });
        }
    }
}
