/*
 * Handles a praise button's add and cancel actions for one dynamic post. addPraise sends the post
 * id and user id to the server. On the success code it marks the button red, adds the praise to
 * the model, posts a RefreshDynamicEvent and saves a CommentPraise row on a background thread.
 * cancelPraise sends the stored praise's pid; on success it marks the button as cancelled, removes
 * the praise from the model, refreshes, and deletes the matching local row. Every server outcome,
 * whether success, failure code or network error, ends by calling the ChangePraiseValueInterface
 * if one is set.
 */
package com.calderio.met.interfaces;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calderio.met.event.RefreshDynamicEvent;
import com.calderio.met.eventbus.EventBus;
import com.calderio.met.model.CommentPraise;
import com.calderio.met.model.DynamicInfo;
import com.calderio.met.model.PraiseAndCommentModel;
import com.calderio.met.net.HttpRequestDynamics;
import com.calderio.met.utils.LogUtils;
import com.calderio.met.utils.SharedPreferencedUtils;
import com.calderio.met.utils.ToastHelper;
import com.calderio.met.view.PraiseBtnView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class AddOrCancelPraiseListener implements PraiseBtnView.CancelOrAddPraiseInterface{

    /**取消点赞 */
    private final CommentPraise[] delCommentPraise = new CommentPraise[1];
    private DynamicInfo model;
    private String mid;
    private Context context;
    private PraiseBtnView praiseBtnView;
    /**
     * Read from shared preferences once, at construction, and reused for every praise this
     * listener adds.
     */
    private  String avatorThumbUrl ;

    public AddOrCancelPraiseListener(Context context, String mid, DynamicInfo model, PraiseBtnView praiseBtnView,CommentPraise delCommentPraise) {
        this.mid = mid;
        this.model = model;
        this.context = context;
        this.praiseBtnView = praiseBtnView;
        // Slot 0 holds the praise that cancelPraise will remove; null there means there is nothing
        // to cancel.
        this.delCommentPraise[0] = delCommentPraise;
        avatorThumbUrl = SharedPreferencedUtils.getString(context,"userAvatorThumbUrl");
    }

    @Override
    public void addPraise() {

        JSONObject json = new JSONObject();
        try {
            // The body is {"is_id": post id, "duid": mid}; if a put throws, the exception is only
            // printed and the partial body is still sent.
            json.put("is_id",model.getIs_id());
            json.put("duid",mid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpRequestDynamics.getInstance(context).sendMsg(json.toString(), new Response.Listener<PraiseAndCommentModel>() {
            @Override
            public void onResponse(final PraiseAndCommentModel response) {
                // The constant is compared first, so a null errorCode falls to the failure branch
                // instead of throwing.
                if ("000000".equals(response.errorCode)){
                    // The tag records the button state: RED after praising, CANCEL after
                    // cancelling.
                    praiseBtnView.setTag(PraiseBtnView.PRAISE_IMAGE_BTN_RED_TAG);
                    // Adds the praise to the in-memory model, passing mid, the avatar URL and the
                    // pid the server returned.
                    model.addComment(false,null,null,null,null,mid,avatorThumbUrl,response.pid);
                    EventBus.getDefault().post(new RefreshDynamicEvent());

                    // ①点赞成功之后，将点赞信息保存插入到数据库
                    new Thread(){
                        @Override
                        public void run() {
                            CommentPraise commentPraise = new CommentPraise();
                            commentPraise.setDuid(mid);
                            commentPraise.setThumb(avatorThumbUrl);
                            commentPraise.setIs_id(model.getIs_id());
                            commentPraise.setPid(response.pid);
                            commentPraise.setCreateTime(response.createTime);
                            boolean saved = commentPraise.save();
                            LogUtils.e("添加点赞到数据库："+saved);
                        }
                    }.start();

                }else{
                    LogUtils.e("点赞操作失败，请检测网络是否异常");
                    ToastHelper.showToastSafe("点赞操作失败，请检测网络是否异常");
                }
                // Runs after both branches so the caller can update the displayed praise state
                // whatever the server said.
                if (changePraiseValueInterface != null) {
                    changePraiseValueInterface.ChangePraiseValue();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastHelper.showToastSafe("点赞操作失败，请检测网络是否异常");
                if (changePraiseValueInterface != null) {
                    changePraiseValueInterface.ChangePraiseValue();
                }
            }
        });
    }

    @Override
    public void cancelPraise() {

            // ①提交取消点赞的数据到服务器
            // ②取消点赞的数据服务器返回成功标志之后，删除数据库的本地数据

            if (model.getContent1() == null || delCommentPraise == null){
                return;
            }

            // With no stored praise no request is sent, but the caller is still notified so its
            // state stays consistent.
            if (delCommentPraise[0] == null){
                if (changePraiseValueInterface != null) {
                    changePraiseValueInterface.ChangePraiseValue();
                }
                return;
            }

            JSONObject json = new JSONObject();
            try {
                // The body is {"pid": stored praise pid}, the same pid saved when the praise was
                // added.
                json.put("pid",delCommentPraise[0].getPid());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            HttpRequestDynamics.getInstance(context).delCommentOrPraise(json.toString(), new Response.Listener<PraiseAndCommentModel>() {
                @Override
                public void onResponse(PraiseAndCommentModel response) {
                    if ("000000".equals(response.errorCode)){
                        praiseBtnView.setTag(PraiseBtnView.PRAISE_IMAGE_BTN_CANCEL_TAG);
                        // Removes the stored praise from the in-memory model before the refresh
                        // event asks views to redraw.
                        model.delCommendAndPraise(delCommentPraise[0]);
                        EventBus.getDefault().post(new RefreshDynamicEvent());

                        // 删除数据库的点赞
                        new Thread(){
                            @Override
                            public void run() {
                                // Looks up local rows by pid; only the first match is deleted, by
                                // its row id.
                                List<CommentPraise> commentPraisesList = DataSupport.where(" pid = ?",delCommentPraise[0].getPid()).find(CommentPraise.class);
                                if (commentPraisesList == null || commentPraisesList.size() <= 0) {
                                    return;
                                }
                                int deletedRows = DataSupport.delete(CommentPraise.class, commentPraisesList.get(0).getId());
                                // Zero deleted rows means the server removal succeeded but the
                                // local row remained; the result is only logged.
                                if ( deletedRows == 0) {
                                    LogUtils.e("服务器数据删除成功！但同步删除数据失败！");
                                }else if (deletedRows > 0){
                                    LogUtils.e("取消点赞，删除数据成功！"+deletedRows);
                                }
                            }
                        }.start();

                    }else{
                        LogUtils.e("onResponse-->取消点赞操作失败，请检测网络是否异常");
                        ToastHelper.showToastSafe("onResponse-->取消点赞操作失败，请检测网络是否异常");
                    }

                    if (changePraiseValueInterface != null) {
                        changePraiseValueInterface.ChangePraiseValue();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // A network error also notifies the caller, matching the failure branch of
                    // onResponse.
                    if (changePraiseValueInterface != null) {
                        changePraiseValueInterface.ChangePraiseValue();
                    }
                    ToastHelper.showToastSafe("onErrorResponse-->取消点赞操作失败，请检测网络是否异常");
                }
            });
    }


    /**
     * 接口实例的声明
     */
    public ChangePraiseValueInterface changePraiseValueInterface;


    /**
     * 提供一个set方法在使用接口的地方定义实现类
     */
    public void setChangePraiseValueInterface(ChangePraiseValueInterface changePraiseValueInterface) {
        // Passing null clears the callback; each call site checks for null before invoking it.
        this.changePraiseValueInterface = changePraiseValueInterface;
    }
    //定义接口
    public interface ChangePraiseValueInterface{
        /**
         * Invoked once per request outcome of addPraise or cancelPraise, and when cancelPraise has
         * no stored praise to send.
         */
        void ChangePraiseValue();
    }
}
