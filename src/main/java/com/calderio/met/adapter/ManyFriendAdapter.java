/*
 * Binds each friend model to one row of a list layout, showing its name and avatar; the base
 * adapter supplies the view holder and calls convert for each row it displays.
 */
package com.calderio.met.adapter;

import android.content.Context;
import android.net.Uri;
import android.widget.TextView;

import com.calderio.met.R;
import com.calderio.met.base.CommonBaseAdater;
import com.calderio.met.base.CommonBaseViewHolder;
import com.calderio.met.model.SmallCityFriendModel;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class ManyFriendAdapter extends CommonBaseAdater<SmallCityFriendModel> {

    public ManyFriendAdapter(Context context, List<SmallCityFriendModel> datas) {
        super(context, datas);
        setResource(R.layout.list_item_many_friends);
    }

    @Override
    public void convert(CommonBaseViewHolder holder, SmallCityFriendModel bean) {
        TextView tv = holder.getView(R.id.many_friend_name);
        tv.setText(bean.name);
        SimpleDraweeView headerView = holder.getView(R.id.circle_img_avatar_map);
        // A reused row may still hold another friend's image, so the null case sets the default
        // avatar explicitly instead of leaving the view unchanged.
        if (bean.avator != null) {
            headerView.setImageURI(Uri.parse(bean.avator));
        } else {
            headerView.setImageResource(R.mipmap.defualt_avator);
        }

    }

}
