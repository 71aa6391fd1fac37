/*
 * Binds friend search results to popup list rows and lets the user toggle each friend's
 * server-side visibility flag. convert writes the name, highlighted against the current keyword
 * when one is set, along with the avatar and a visibility icon whose state comes from the bean's
 * status. Unless the context is FriendsActivity, it also attaches a row click handler. A click on
 * a friend with a friend_id calls requestVisiableFromService, which shows a progress dialog held
 * in a field and posts a JSON request. It dismisses that dialog in either callback and updates the
 * bean and icon only on success.
 */
package com.calderio.met.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calderio.met.R;
import com.calderio.met.activity.FriendsActivity;
import com.calderio.met.base.BaseDialog;
import com.calderio.met.base.CommonBaseAdater;
import com.calderio.met.base.CommonBaseViewHolder;
import com.calderio.met.dialog.NomalNoticeDialog;
import com.calderio.met.model.ExploreFriendModel;
import com.calderio.met.model.JSONParamsBaseModel;
import com.calderio.met.net.HttpRequestVisiableAndSearchFriends;
import com.calderio.met.utils.LogUtils;
import com.calderio.met.utils.SharedPreferencedUtils;
import com.calderio.met.utils.StringFormatUtil;
import com.calderio.met.utils.ToastHelper;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopWindowSearchFriendAdapter extends CommonBaseAdater<ExploreFriendModel> {

    private Bitmap bm = null;
    private View parentView;
    ProgressDialog dialog;
    /**
     * Search text set through setKeyword; while it is null, names are shown plain without
     * highlighting.
     */
    private String keyword;

    public PopWindowSearchFriendAdapter(Context context, List<ExploreFriendModel> datas) {
        super(context, datas);
        setResource(R.layout.list_item_popwindow_friends_list);
        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.defualt_avator);
    }

    @Override
    public void convert(CommonBaseViewHolder holder, final ExploreFriendModel bean) {
        TextView tv = holder.getView(R.id.tv_friend_name);
        SimpleDraweeView mSimpleDraweeView = holder.getView(R.id.img_friend_avatar);
        final ImageView isVisiable = holder.getView(R.id.iv_is_visiable);

        if (keyword == null) {

            tv.setText(bean.name);

        } else {
            // With a keyword set, the highlighted text from matchKeyword replaces the plain name,
            // falling back to bean.name when it returns null; the match is built twice, once for
            // the check and once for display.
            if (matchKeyword(bean.name, bean.pinyin) == null) {

                tv.setText(bean.name);

            } else {
                tv.setText(matchKeyword(bean.name, bean.pinyin));
            }
        }


        // The placeholder is reinstalled on the hierarchy at each bind, so the default avatar
        // shows while a remote avatar loads.
        GenericDraweeHierarchy hierarchy = mSimpleDraweeView.getHierarchy();
        hierarchy.setPlaceholderImage(R.mipmap.defualt_avator);

        mSimpleDraweeView.setHierarchy(hierarchy);
        if (bean.avator != null) {

            mSimpleDraweeView.setImageURI(Uri.parse(bean.avator));
        } else {

            mSimpleDraweeView.setImageResource(R.mipmap.defualt_avator);

        }

        // Only status "0" hides the icon; any other value, null included, shows it. The icon's
        // visibility later decides which value a tap sends.
        if ("0".equals(bean.status)) {

            isVisiable.setVisibility(View.INVISIBLE);

        } else {

            isVisiable.setVisibility(View.VISIBLE);
        }


        // FriendsActivity's list takes its own row taps (onItemClick), so its rows get no listener.
        if (mContext instanceof FriendsActivity) {
            return;
        }
        holder.getmConvertView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(mContext, "event_self_unvisible_other");
                // A contact without a friend_id gets a notice dialog instead of a request.
                if (bean.friend_id != null) {


                    requestVisiableFromService(bean, isVisiable);

                } else {

                    showInviteDialog("该好友还未注册账号！");

                }
            }
        });

    }


    /**
     * 查找关键词
     *
     * @param wholeStr
     * @param pingyin
     * @return
     */
    private SpannableStringBuilder matchKeyword(String wholeStr, String pingyin) {
        StringFormatUtil stringFormatUtil = new StringFormatUtil(wholeStr, keyword, pingyin);
        return stringFormatUtil.fillColor().getResult();
    }

    /**
     * 修改visiable 状态
     *
     * @param bean
     */
    public void requestVisiableFromService(final ExploreFriendModel bean, final ImageView isVisiable) {
        // Must run before the request so the dialog field is set when either callback dismisses
        // it.
        showWaitDialog();
        int visiable;
        // The value sent is the opposite of what the icon shows: an INVISIBLE icon (status "0")
        // sends visible "1", and a VISIBLE icon sends "0".
        if (isVisiable.getVisibility() == View.INVISIBLE) {
            visiable = 1;
        } else {
            visiable = 0;
        }
        // The current user's name and id are read from shared preferences under "username" and
        // "UserId".
        String username = SharedPreferencedUtils.getString(mContext, "username");
        String u_id = SharedPreferencedUtils.getString(mContext, "UserId");

        try {

            // The server expects a JSON array holding a single object, sent as a string; visible
            // is sent as the text "0" or "1".
            JSONArray jsonArray = new JSONArray();

            JSONObject json = new JSONObject();
            json.put("u_id", u_id);
            json.put("username", username);
            json.put("phonenum", bean.phonenum);
            json.put("friend_id", bean.friend_id);
            json.put("visible", visiable + "");

            jsonArray.put(json);
            LogUtils.d("上传的json为===" + jsonArray.toString());


            HttpRequestVisiableAndSearchFriends.getInstant(mContext).queryVisiableFrind(jsonArray.toString(), com.calderio.met.net.HttpClientRequest.serverUrl("http://203.0.113.10:8080/CalderioMET/solrFriendModify"), "tag",
                    JSONParamsBaseModel.class, new Response.Listener() {
                        @Override
                        public void onResponse(Object response) {

                            // Dismissed before the error code is checked, so the dialog closes for
                            // every parsed server reply.
                            dialog.dismiss();
                            LogUtils.d("response>>>" + response);
                            JSONParamsBaseModel model = (JSONParamsBaseModel) response;

                            // Only "000000" changes state, to the value that was sent.
                            if ("000000".equals(model.errorCode)) {

                                if (visiable == 1) {
                                    bean.visible = "1";
                                    isVisiable.setVisibility(View.VISIBLE);
                                } else {
                                    bean.visible = "0";
                                    isVisiable.setVisibility(View.INVISIBLE);
                                }
                                // convert shows the icon from status: keep it in step.
                                bean.status = bean.visible;

                            } else if ("060003".equals(model.errorCode)) {

                                // Code 060003 reports that the two users are not friends; the bean
                                // and icon are left unchanged.
                                showInviteDialog("您与该用户并未建立好友关系!");

                            } else {

                                // Any other code leaves the state unchanged and shows a generic
                                // return-code error toast.
                                ToastHelper.showToastSafe("返回码错误");

                            }

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // On a network failure the dialog is dismissed and the bean and icon
                            // keep their old state.
                            dialog.dismiss();
                            LogUtils.d(error + "");


                            ToastHelper.showToastSafe("网络错误");
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    private void showWaitDialog() {
        dialog = ProgressDialog.show(mContext, "", "请稍后...");
        dialog.show();
    }

    private void showInviteDialog(String msg) {
        // Both button callbacks are empty, so the dialog only shows the message.
        NomalNoticeDialog inviteDialog = new NomalNoticeDialog(mContext, 0, "提示", msg, "知道了", "Yes", new BaseDialog.OnSampleDialogListener() {
            @Override
            public void btnLeft() {

            }

            @Override
            public void btnRight() {

            }
        });
        inviteDialog.show();
    }


    public void setParentView(View parentView) {
        this.parentView = parentView;
    }


    /**
     * Only stores the keyword; rows pick it up the next time convert binds them.
     */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

}
