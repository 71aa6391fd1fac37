/*
 * Binds one posted dynamic per list row: name, avatar, post time, text, thumbnail, location with
 * stay time, and either a delete or a call button. Avatar, name and phone depend on four fields
 * set by the latest DeliverAvatorEvent, so every row bound after such an event follows the new
 * values. The user's own posts get a delete button that asks for confirmation and then sends the
 * delete request on a new thread. When the reply's error code is "000000", the matching local
 * PostDynamicModel is removed and NotifyDynamicUpdateAfterDelEvent is posted with the row
 * position. All other posts get a call button that dials the number stored in its tag.
 */
package com.calderio.met.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calderio.met.R;
import com.calderio.met.activity.DynamicsActivity;
import com.calderio.met.base.BaseDialog;
import com.calderio.met.base.CommonBaseAdater;
import com.calderio.met.base.CommonBaseViewHolder;
import com.calderio.met.event.DeliverAvatorEvent;
import com.calderio.met.event.NotifyClickHeaderEvent;
import com.calderio.met.event.NotifyDynamicUpdateAfterDelEvent;
import com.calderio.met.eventbus.EventBus;
import com.calderio.met.model.JSONParamsBaseModel;
import com.calderio.met.model.PostDynamicModel;
import com.calderio.met.model.ResponseDynamicModel;
import com.calderio.met.net.HttpRequestDynamics;
import com.calderio.met.utils.DateUtil;
import com.calderio.met.utils.FrescoConfigConstants;
import com.calderio.met.utils.LogUtils;
import com.calderio.met.utils.PhoneUtils;
import com.calderio.met.utils.SharedPreferencedUtils;
import com.calderio.met.utils.ToastHelper;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.List;

import org.litepal.crud.DataSupport;

public class DynamicsListAdapter extends CommonBaseAdater<ResponseDynamicModel.OneOfDynamics> {

    private String avatorThumb = null;//头像 url
    private String friendPhoneNum=null;
    private String friendNickName=null;
    /**
     * Null until a DeliverAvatorEvent arrives; the value "query_friend_or_myself" switches convert
     * to the single-history handling of avatar, name and phone.
     */
    private String from;//标志是否是从好友历史界面跳转过来

    public DynamicsListAdapter(Context ctx, List<ResponseDynamicModel.OneOfDynamics> data) {
        super(ctx, data);
        setResource(R.layout.list_item_dynamics);
        //接收好友头像
        EventBus.getDefault().register(DynamicsListAdapter.this);

    }

    @Override
    public void convert(CommonBaseViewHolder holder, final ResponseDynamicModel.OneOfDynamics model) {
        //姓名
        TextView tv_nickName = holder.getView(R.id.tv_name);
        // Outside history mode the name comes from the model; in history mode it is set further
        // down from preferences or friendNickName, and own posts overwrite it again near the end.
        if(from==null){
            tv_nickName.setText(model.nickname);
        }
        //头像
        SimpleDraweeView img_avator = holder.getView(R.id.img_avator_dynamic);
        img_avator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new NotifyClickHeaderEvent(model.small,null));
            }
        });
        // The avatar is set in layers, each later match replacing the last: first the default,
        // then model.small, then the locally stored avatar for own posts outside history mode. In
        // history mode the local avatar is used when u_id matches the stored UserId, and the
        // friend avatar from the event is used otherwise.
        img_avator.setImageURI(Uri.parse("res:///2130903081"));//设置默认头像
        if (model.small != null) {
            LogUtils.e("image-->" + model.small);
            img_avator.setImageURI(Uri.parse(model.small));
        }
        //如果 model.fid 为空，那么证明这是播报，从 preference 获取本地头像uri
        if(model.fid ==null&&from==null) {
            LogUtils.e("判断是否为自己,而且不是来自个人信息");
            String path = SharedPreferencedUtils.getString(mContext, "userAvatorPath");
            if (path != null) {
                img_avator.setImageURI(Uri.fromFile(new File(path)));
            }

        }
        //设置个人历史界面的头像
        if("query_friend_or_myself".equals(from)&&(SharedPreferencedUtils.getString(mContext,"UserId").equals(model.u_id))){
            LogUtils.e("设置来自个人历史信息的头像，仅适用查询单个历史信息时使用");
            String path = SharedPreferencedUtils.getString(mContext, "userAvatorPath");
            if (path != null) {
                img_avator.setImageURI(Uri.fromFile(new File(path)));
            }
            //显示用户姓名
            tv_nickName.setText(SharedPreferencedUtils.getString(mContext,"nickName"));
            //置空好友头像
            avatorThumb=null;
        }
        //设置好友历史信息的头像
        if(avatorThumb !=null&&"query_friend_or_myself".equals(from)){
            LogUtils.e("设置来自好友历史信息的头像，仅适用查询单个历史信息时使用，因为服务器没有返回头像");
            img_avator.setImageURI(Uri.parse(avatorThumb));

        }
        //设置好友的姓名
        if(friendNickName!=null&&"query_friend_or_myself".equals(from)){
            tv_nickName.setText(friendNickName);
        }
        //删除和外呼按钮
        ImageView img_deleteBtn = holder.getView(R.id.img_delete);
        ImageView img_callPhone = holder.getView(R.id.img_callOut);
        //传递is_id和当期点击的位置position（必须同时通过getTag()才能取值）
        Info info = new Info(model.is_id, holder.getmPosition());
        //传递uuid
        info.UUID=model.UUID;
        img_deleteBtn.setTag(info);
        img_callPhone.setTag(model.phonenum);
        //设置好友的历史信息的手机号码
        if(friendPhoneNum!=null&&"query_friend_or_myself".equals(from)) {
            img_callPhone.setTag(friendPhoneNum);
        }
        // A view keeps only one click listener, so this one replaces the listener set above and
        // posts its header-click event too.
        img_avator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //友盟统计 点击头像次数 event_dynamic_head
                MobclickAgent.onEvent(mContext, "event_dynamic_head");
                EventBus.getDefault().post(new NotifyClickHeaderEvent(model.small,null));
            }
        });
        //播报时间
        ((TextView) holder.getView(R.id.tv_time)).setText(DateUtil.getReleaseTime(Long.valueOf(model.posttime)));

        SimpleDraweeView mDraweeView = holder.getView(R.id.img_content_dynamic);
        //播报内容
        TextView tv_content = holder.getView(R.id.tv_content_dynamic);
        //内容不为空时显示文本
        if (model.content != null && !"".equals(model.content.trim())) {
            tv_content.setVisibility(View.VISIBLE);
            tv_content.setText(model.content);
        } else {
            tv_content.setVisibility(View.GONE);
        }

        if (model.thumbUrl == null && model.filePath == null) {//如果缩略图再不在 这直接就不显示图片框
            mDraweeView.setVisibility(View.GONE);
        } else {
            mDraweeView.setVisibility(View.VISIBLE);
            GenericDraweeHierarchy gdh = FrescoConfigConstants.getGenericDraweeHierarchy(mContext);
            mDraweeView.setHierarchy(gdh);

            ImageRequest imageRequest;
            if (model.thumbUrl != null) {
                //优先从网络寻找缩略图
                imageRequest = FrescoConfigConstants.getImageRequest(mDraweeView, model.thumbUrl);
            } else {
                //本地缩略图
                imageRequest = FrescoConfigConstants.getImageRequest(mDraweeView, model.filePath);
            }

            DraweeController draweeController = FrescoConfigConstants.getDraweeController(imageRequest, mDraweeView);
            mDraweeView.setController(draweeController);
        }

        //位置
        TextView tv_location = holder.getView(R.id.tv_location);
        ImageView img_iconLocation = holder.getView(R.id.img_location);
        //停留时间
        TextView tv_stayTime = holder.getView(R.id.tv_residence_time);
        //地址和停留时间
        if (TextUtils.isEmpty(model.location)) {
            tv_location.setVisibility(View.GONE);
            img_iconLocation.setVisibility(View.GONE);
            tv_stayTime.setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(model.location) && !TextUtils.isEmpty(model.staytime)) {
            tv_location.setVisibility(View.VISIBLE);
            img_iconLocation.setVisibility(View.VISIBLE);
            tv_location.setText(model.location);
            tv_stayTime.setVisibility(View.VISIBLE);
            tv_stayTime.setText("停留:" + model.staytime);
        } else if (!TextUtils.isEmpty(model.location) && TextUtils.isEmpty(model.staytime)) {
            tv_location.setVisibility(View.VISIBLE);
            img_iconLocation.setVisibility(View.VISIBLE);
            tv_location.setText(model.location);
            tv_stayTime.setVisibility(View.GONE);
        }
        //是否为自己
        if (model.fid == null && !"CALL_PHONE_FLAG".equals(DynamicsActivity.iconFlag)) {//如果是自己
            //设置姓名为自己的
            ((TextView) holder.getView(R.id.tv_name)).setText(SharedPreferencedUtils.getString(mContext, "nickName"));
            //设置是否显示外呼按钮
            img_callPhone.setVisibility(View.GONE);
            //若是当前显示的为 控制终端 按钮，而不是定时播报，那么不能进行删除操作
            img_deleteBtn.setVisibility(View.VISIBLE);
            img_deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    //友盟统计 event_dynamic_del
                    MobclickAgent.onEvent(mContext, "event_dynamic_del");
                    //显示删除警告
                    new BaseDialog(mContext, 0, "提示", "您确定删除该信息", "取消", "确定", new BaseDialog.OnSampleDialogListener() {
                        @Override
                        public void btnLeft() {
                        }

                        @Override
                        public void btnRight() {
                            //删除请求接口
                            new Thread(){
                                @Override
                                public void run() {
                                    //获取待删除的信息
                                    final Info info = (Info) v.getTag();
                                    HttpRequestDynamics.getInstance(mContext).deleteDynamicInfo(info.is_id, new Response.Listener<JSONParamsBaseModel>() {
                                        @Override
                                        public void onResponse(JSONParamsBaseModel response) {
                                            // Only error code "000000" counts as success; any
                                            // other code leaves the local data and the list
                                            // untouched, with no message.
                                            if ("000000".equals(response.errorCode)) {
                                                ToastHelper.showToastSafe("信息删除成功");
                                                // Local copies are looked up by is_id, and only the
                                                // first match is deleted by its id. Zero deleted
                                                // rows is only logged, and the list update below is
                                                // still posted.
                                                List<PostDynamicModel> postDynamicModelList = DataSupport.where("is_id = ?", info.is_id).find(PostDynamicModel.class);
                                                if (postDynamicModelList != null && postDynamicModelList.size() > 0) {
                                                    //成功
                                                    LogUtils.e("is_id ="+info.is_id);
                                                    int deletedRows = DataSupport.delete(PostDynamicModel.class, postDynamicModelList.get(0).getId());
                                                    if (deletedRows == 0) {
                                                        LogUtils.e("服务器数据删除成功！但同步删除数据失败！");
                                                    }
                                                }
                                                //通知更新listview
                                                EventBus.getDefault().post(new NotifyDynamicUpdateAfterDelEvent(info.position));
                                            }
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // A network or server failure leaves the row in place.
                                            ToastHelper.showToastSafe("信息删除失败,请稍后再试");
                                            LogUtils.e("服务器数据删除失败！");

                                        }
                                    });
                                }
                            }.start();

                        }
                    }).show();
                }
            });
        } else {//如果是动态加载的不是自己，显示拨打电话的按钮
            img_callPhone.setVisibility(View.VISIBLE);
            img_deleteBtn.setVisibility(View.GONE);

            img_callPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //友盟统计 event_dynamic_call
                    MobclickAgent.onEvent(mContext, "event_dynamic_call");
                    //拨打该好友的电话号码
                    if (v.getTag()!=null) {
                        PhoneUtils.callNumber(mContext, v.getTag().toString());
                    } else {
                        ToastHelper.showToastSafe("您不存在该号码");
                    }
                }
            });
        }

    }
    /**
     * 接收好友的头像、电话、昵称及来源
     */
    public void onEventMainThread(DeliverAvatorEvent event) {
        // Only updates the fields, so rows already on screen keep their old values until the list
        // binds them again. All four values are replaced together, so a null in the event
        // overwrites the earlier value.
        avatorThumb = event.getAvatorThumbUrl();
        friendPhoneNum=event.getPhoneNum();
        from=event.getFrom();
        friendNickName=event.getNickName();
    }

    /**
     * Tag payload for the delete button, pairing the server id is_id with the row's list position.
     */
    class Info {

        public String is_id;
        public int position;
        public String UUID;

        public Info(String is_id, int position) {
            this.is_id = is_id;
            this.position = position;
        }
    }
}
