/*
 * Binds friend rows for a searchable list. The avatar comes from bean.avator or a default
 * resource, and the online indicator is always hidden. With no keyword the name is shown plain;
 * with a keyword, StringFormatUtil colours the match against either the name or its pinyin.
 * setKeyword only stores the word, so rows change on their next bind.
 */
package com.calderio.met.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calderio.met.R;
import com.calderio.met.base.CommonBaseAdater;
import com.calderio.met.base.CommonBaseViewHolder;
import com.calderio.met.model.ExploreFriendModel;
import com.calderio.met.utils.StringFormatUtil;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class ExploreFriendAdapter extends CommonBaseAdater<ExploreFriendModel> {

    private Context context;
    private List<ExploreFriendModel> datas;
    private Bitmap bm;
    private String keyword=null;

    public ExploreFriendAdapter(Context context, List<ExploreFriendModel> datas) {
        super(context, datas);

        setResource(R.layout.list_item_popwindow_friends_list);

        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.defualt_avator);


        this.context = context;
        this.datas = datas;
    }

    @Override
    public void convert(CommonBaseViewHolder holder, ExploreFriendModel bean) {
        //设置好友名称
        TextView tv = holder.getView(R.id.tv_friend_name);
        //设置头像
        SimpleDraweeView mSimpleDraweeView = holder.getView(R.id.img_friend_avatar);
        //是否在线
        ImageView isVisiable = holder.getView(R.id.iv_is_visiable);
        //头像
        SimpleDraweeView headerView = holder.getView(R.id.img_friend_avatar);
        if(bean.avator!=null) {
            headerView.setImageURI(Uri.parse(bean.avator));
        }else{
            headerView.setImageResource(R.mipmap.defualt_avator);
        }
        //设置 离线
        isVisiable.setVisibility(View.INVISIBLE);

        //判断是否匹配，若是拼音或是中文中任意一个满足，那么就可以返回
        //是否存在搜索词
        if (keyword == null) {
            tv.setText(bean.name);
        } else {//若存在
            // A null result is taken as no match in either name or pinyin, and the plain name is
            // shown; otherwise the coloured text is built a second time for display.
            if (matchKeyword(bean.name, bean.pinyin) == null) {//若和这两个都不匹配那就不改动
                tv.setText(bean.name);
            } else {
                tv.setText(matchKeyword(bean.name, bean.pinyin));
            }
        }
        // mSimpleDraweeView and headerView are fetched by the same id, so this placeholder goes on
        // the avatar view set above.
        GenericDraweeHierarchy hierarchy = mSimpleDraweeView.getHierarchy();
        hierarchy.setPlaceholderImage(R.mipmap.defualt_avator);
        mSimpleDraweeView.setHierarchy(hierarchy);
    }

    /**
     * 获取配备关键字修改颜色的matchStr
     */
    private SpannableStringBuilder matchKeyword(String wholeStr, String pinyin) {

        StringFormatUtil stringFormatUtil = new StringFormatUtil(wholeStr, keyword, pinyin);

        return stringFormatUtil.fillColor().getResult();
    }

    /**
     * 设置搜索的搜索词
     */
    public void setKeyword(String keyword) {
        // Null clears the search, so convert shows plain names again.
        this.keyword = keyword;
    }
}
