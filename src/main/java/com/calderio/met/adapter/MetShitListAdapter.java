/*
 * Binds message models to list rows that show the content and the sender's name, with call, share
 * and avatar buttons. Each button first reports its own analytics event through the adapter's
 * context. The call button then dials the row's phone number, the share button opens a share popup
 * with fixed text, and the avatar button only reports the event. Listeners are replaced on every
 * bind, so a recycled row always acts on the bean it currently shows.
 */
package com.calderio.met.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.calderio.met.R;
import com.calderio.met.base.CommonBaseAdater;
import com.calderio.met.base.CommonBaseViewHolder;
import com.calderio.met.model.QueryMetShitModel;
import com.calderio.met.popwindow.PopwindowShareSDK;
import com.calderio.met.utils.LogUtils;
import com.calderio.met.utils.PhoneUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class MetShitListAdapter extends CommonBaseAdater<QueryMetShitModel.MetShitModel> {

    /**
     * Holds only the most recently opened share popup; each share tap replaces it with a new
     * instance.
     */
    private PopwindowShareSDK pop;

    public MetShitListAdapter(Context ctx, List<QueryMetShitModel.MetShitModel> data) {
        super(ctx, data);
        setResource(R.layout.list_item_shit_of_met);

    }


    @Override
    public void convert(CommonBaseViewHolder holder, final QueryMetShitModel.MetShitModel bean) {

        TextView tv_met_content = holder.getView(R.id.tv_met_content);
        tv_met_content.setText(bean.content);

        TextView tv_name = holder.getView(R.id.tv_name);
        tv_name.setText(bean.name);
        //打电话
        holder.getView(R.id.img_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(mContext,"event_self_shit_call");
                LogUtils.e("metshit number:" + bean.phonenum);
                PhoneUtils.callNumber(mContext,bean.phonenum);
            }
        });
        //分享
        holder.getView(R.id.img_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(mContext,"event_self_shit_share");
                pop = new PopwindowShareSDK(mContext, "缘分！竟然跟TA在这里偶遇了。想要知道更多，就来MET吧！");
                // The popup is anchored to the tapped share button, and inPop is then called on
                // that same instance.
                pop.showShareSDKPopWin(v);
                pop.inPop();
            }
        });
        //头像点击事件,(屏蔽点击事件)
        SimpleDraweeView img_avator = holder.getView(R.id.img_fesco_header);

        // The fixed resource URI is set first, so a recycled row with a null thumb shows it
        // instead of the avatar of the row it last displayed; a non-null thumb then overrides it.
        img_avator.setImageURI(Uri.parse("res:///2130903081"));
        if (bean.thumb != null) {
            img_avator.setImageURI(Uri.parse(bean.thumb));
        }
        img_avator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(mContext, "event_self_shit_head");
            }
        });
    }

}
