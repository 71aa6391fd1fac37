package com.calderio.met.adapter;

import android.content.Context;
import android.net.Uri;

import com.calderio.met.R;
import com.calderio.met.base.CommonBaseAdater;
import com.calderio.met.base.CommonBaseViewHolder;
import com.calderio.met.model.CommentPraise;
import com.calderio.met.utils.SharedPreferencedUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.List;

/**
 * Binds the avatars of users who praised a post into a grid. The current user's avatar comes from
 * a local file, and other users' avatars come from their thumbnail URL, with a default image when
 * there is none. The user id and avatar path are read from preferences once, in the constructor,
 * so later changes need a new adapter.
 */
public class DynamicPraiseAvatorAdapter extends CommonBaseAdater<CommentPraise> {
    private Uri uri = null;
    private String myUid = null;
    private String path = null;

    public DynamicPraiseAvatorAdapter(Context context, List<CommentPraise> datas) {
        super(context, datas);
        setResource(R.layout.gridview_item_praiser_avator);
        uri = Uri.parse("res:///2130903088");
        // The "" default keeps myUid non-null, so the equals call in convert cannot throw even
        // when no user is stored.
        myUid = SharedPreferencedUtils.getString(mContext, "UserId", "");
        path = SharedPreferencedUtils.getString(mContext, "userAvatorPath");
    }

    @Override
    public void convert(CommonBaseViewHolder holder, CommentPraise praise) {
        SimpleDraweeView avator = holder.getView(R.id.draweeview_avator);
        // Only when the praiser is the current user and a local avatar path was stored. Otherwise
        // the code falls through to the thumbnail or the default image.
        if (myUid.equals(praise.getDuid()) && path != null) {
            avator.setImageURI(Uri.fromFile(new File(path)));
        } else {
            if (praise.getThumb() != null) {
                avator.setImageURI(Uri.parse(praise.getThumb()));
            } else {
                avator.setImageResource(R.mipmap.defualt_avator);
            }
        }
    }
}
