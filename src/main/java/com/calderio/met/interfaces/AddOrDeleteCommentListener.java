/*
 * Sends a user's comment or reply on one post to the server through HttpRequestDynamics, and
 * deletes comments by pid. On a success reply each path first changes the in-memory DynamicInfo
 * comment list, then starts a new thread for the matching local database write, then posts a
 * RefreshDynamicEvent. Any other error code, or a network error, only shows a toast. The
 * constructor fixes the mode: with no replied-to user id, send posts a top-level comment,
 * otherwise a reply to that user. Deletion works on the DynamicInfo passed to deleteComment, not
 * on the one held here.
 */
package com.calderio.met.interfaces;

import android.content.Context;
import android.text.Editable;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calderio.met.activity.DynamicPersonalInfoActivity;
import com.calderio.met.activity.DynamicsActivity;
import com.calderio.met.event.RefreshDynamicEvent;
import com.calderio.met.eventbus.EventBus;
import com.calderio.met.model.CommentPraise;
import com.calderio.met.model.DynamicInfo;
import com.calderio.met.model.PraiseAndCommentModel;
import com.calderio.met.net.HttpRequestDynamics;
import com.calderio.met.utils.LogUtils;
import com.calderio.met.utils.SharedPreferencedUtils;
import com.calderio.met.utils.ToastHelper;
import com.calderio.met.view.InputAnywhereView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class AddOrDeleteCommentListener implements DynamicPersonalInfoActivity.DeleteCommentInterface, DynamicsActivity.DeleteCommentInterface, InputAnywhereView.onClickSendListener {
    /**
     * Id of the current user: written as puid for a comment and as huid for a reply, both in the
     * request and in the saved row.
     */
    private String mid;
    /**
     * Id of the user being replied to; null selects comment mode in send, and otherwise it becomes
     * the puid of the reply.
     */
    private String responsedId;
    /**
     * Name of the replied-to user, stored as the nickname of the reply entry both in memory and in
     * the database.
     */
    private String responsedName;
    /**
     * Post whose is_id every request and saved row uses, and whose comment list receives the new
     * entry.
     */
    private DynamicInfo model;
    private Context context;

    /**
     * Comment-mode constructor: with huid left null, every send becomes a top-level comment.
     */
    public AddOrDeleteCommentListener(Context context, String mid, DynamicInfo model) {
        this(context, mid, null, null, model);
    }

    public AddOrDeleteCommentListener(Context context, String mid, String huid, String hname, DynamicInfo model) {
        this.mid = mid;
        this.model = model;
        this.context = context;
        responsedId = huid;
        responsedName = hname;
    }

    /**
     * Dispatches on responsedId, which is set only by the constructor, so one listener always
     * sends the same kind; switching between comment and reply needs a new listener.
     */
    public void send(Editable editText) {
        if (responsedId == null)
            commentRequest(editText);
        else
            responseRequest(editText);
    }

    /**
     * 回复服务器请求
     */
    public void responseRequest(Editable editText) {
        // Only a wholly empty text is refused; text made of spaces alone is still sent.
        if ("".equals(editText.toString())) {
            ToastHelper.showToastSafe("没有回复任何消息");
        } else {
            try {
                final String content = editText.toString();
                // Reply payload: puid is the user being replied to, huid is the sender, and
                // hcontent is the text.
                JSONObject json = new JSONObject();
                json.put("is_id", model.getIs_id());
                json.put("puid", responsedId);
                json.put("huid", mid);
                json.put("hcontent", content);
                HttpRequestDynamics.getInstance(context).sendMsg(json.toString(), new Response.Listener<PraiseAndCommentModel>() {
                    @Override
                    public void onResponse(PraiseAndCommentModel response) {
                        // Only "000000" counts as success; any other code, including a null
                        // errorCode, falls through to the failure toast.
                        if ("000000".equals(response.errorCode)) {
                            String mName = SharedPreferencedUtils.getString(context, "nickName");
                            // The six-argument addComment stores the text as hcontent, the
                            // replied-to user as puid with responsedName as nickname, and the
                            // sender as huid with the local nickName as hnickname, appending the
                            // entry to the end.
                            model.addComment(content, responsedId, mid, responsedName, mName, response.pid);
                            // The database write runs off the callback thread, and the event below
                            // is posted without waiting for it, so the row may not be saved yet
                            // when the event is handled.
                            new Thread() {
                                @Override
                                public void run() {
                                    saveResponseCommentDB(mName, content, response.createTime, response.pid);
                                }
                            }.start();
                            EventBus.getDefault().post(new RefreshDynamicEvent());
                        } else {
                            ToastHelper.showToastSafe("回复失败");
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ToastHelper.showToastSafe("回复失败");
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 评论服务器请求
     */
    public void commentRequest(Editable editText) {
        if ("".equals(editText.toString())) {
            ToastHelper.showToastSafe("没有评论任何消息");
        } else {
            try {
                final String content = editText.toString();
                // A comment payload carries no huid, which is how it differs from a reply.
                JSONObject json = new JSONObject();
                json.put("content", content);
                json.put("is_id", model.getIs_id());
                json.put("puid", mid);
                HttpRequestDynamics.getInstance(context).sendMsg(json.toString(), new Response.Listener<PraiseAndCommentModel>() {
                    @Override
                    public void onResponse(PraiseAndCommentModel response) {
                        if ("000000".equals(response.errorCode)) {
                            final String mName = SharedPreferencedUtils.getString(context, "nickName");
                            // Passing false appends the entry as a comment; duid and the avatar
                            // are left null.
                            model.addComment(false, content, mid, null, mName, null, null, response.pid);
                            new Thread() {
                                @Override
                                public void run() {
                                    saveCommentDB(mName, content, response.createTime, response.pid);
                                }
                            }.start();
                            EventBus.getDefault().post(new RefreshDynamicEvent());
                        } else {
                            ToastHelper.showToastSafe("评论失败");
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ToastHelper.showToastSafe("评论失败");
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Entry point for both activities' delete callbacks; it forwards the caller's post rather than
     * this listener's own model field.
     */
    @Override
    public void deleteComment(String pid, DynamicInfo model, CommentPraise commentPraise) {
        delComment(pid, model, commentPraise);
    }

    /**
     * 删除评论服务器请求
     */
    private void delComment(final String pid, final DynamicInfo model, final CommentPraise commentPraise) {
        // Only the pid is sent; memory and database are changed only after a success reply, so a
        // failed request leaves both as they were.
        try {
            JSONObject json = new JSONObject();
            json.put("pid", pid);
            HttpRequestDynamics.getInstance(context).delCommentOrPraise(json.toString(), new Response.Listener<PraiseAndCommentModel>() {
                @Override
                public void onResponse(PraiseAndCommentModel response) {
                    if ("000000".equals(response.errorCode)) {
                        //服务器删除成功后更新内存中的数据
                        model.delCommendAndPraise(commentPraise);
                        ToastHelper.showToastSafe("删除成功");

                        //同步删除本地数据库数据
                        new Thread() {
                            @Override
                            public void run() {
                                delCommentFromDB(pid);
                            }
                        }.start();
                        EventBus.getDefault().post(new RefreshDynamicEvent());
                    } else {
                        ToastHelper.showToastSafe("删除失败");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ToastHelper.showToastSafe("删除失败");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存评论到数据库
     */
    private void saveCommentDB(String nickName, String commentContent, String createTime, String pid) {
        // Runs on a worker thread; the row keeps the server's pid and createTime so that a later
        // delete by pid can find it. The save result is only logged.
        CommentPraise commentPraise = new CommentPraise();
        commentPraise.setPuid(mid);
        commentPraise.setIs_id(model.getIs_id());
        commentPraise.setPid(pid);
        commentPraise.setNickname(nickName);
        commentPraise.setContent(commentContent);
        commentPraise.setCreateTime(createTime);
        boolean saved = commentPraise.save();
        LogUtils.e("添加评论到数据库成功：" + saved);
    }

    /**
     * 保存评论的回复到数据库
     */
    private void saveResponseCommentDB(String hNickName, String responsedCommentContent, String createTime, String pid) {
        // Field mapping matches the in-memory reply built by addComment, plus the server
        // createTime; the replied-to user's id and name go into puid and nickname.
        CommentPraise commentPraise = new CommentPraise();
        commentPraise.setIs_id(model.getIs_id());
        commentPraise.setPid(pid);
        commentPraise.setHnickname(hNickName);
        commentPraise.setHcontent(responsedCommentContent);
        commentPraise.setCreateTime(createTime);
        commentPraise.setHuid(mid);
        commentPraise.setPuid(responsedId);
        commentPraise.setNickname(responsedName);
        boolean saved = commentPraise.save();
        LogUtils.e("添加一条回复到数据库成功：" + saved);
    }

    /**
     * 从数据库删除评论
     */
    private void delCommentFromDB(String pid) {
        // Looks up local rows by the server pid; when none match, nothing is deleted and nothing
        // is logged.
        List<CommentPraise> commentPraisesList = DataSupport.where("pid = ?", pid).find(CommentPraise.class);
        if (commentPraisesList != null && commentPraisesList.size() > 0) {
            // Deletes only the first match, by its local id, so any other rows sharing the pid
            // stay.
            int deletedRows = DataSupport.delete(CommentPraise.class, commentPraisesList.get(0).getId());
            // Zero rows here means the server delete succeeded but the local copy remained.
            if (deletedRows == 0) {
                LogUtils.e("服务器数据删除成功！但同步删除数据失败！");
            } else if (deletedRows > 0) {
                LogUtils.e("取消评论，删除数据成功！" + deletedRows);
            }
        }
    }
}
