/*
 * Binds each DynamicInfo post into a row of a person's dynamics list, filling in the author, the
 * time, the text, a praise button, a grid of praiser avatars, comment lines built as clickable
 * SpannableStrings, images, location and stay time, and a delete button on the viewer's own posts.
 * convert first calls isVisibleParams, which scans content1, marks the comment entries and decides
 * which sections to show; the comment loop later relies on those marks. Adapter fields carry state
 * across rows and clicks. inputView is shared by all rows, and commentRect is written by genRect
 * and read or cleared from outside. isPraise blocks praise taps until ChangePraiseValue is called
 * back, and isClickSpan lets a span tap suppress the comment view's own click. Deleting a post
 * runs a confirm dialog, a background request, a local LitePal delete and then an event carrying
 * the row position.
 */
package com.calderio.met.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calderio.met.R;
import com.calderio.met.activity.DisplayScaleImageActivity;
import com.calderio.met.activity.DynamicPersonalInfoActivity;
import com.calderio.met.activity.MainActivity;
import com.calderio.met.base.BaseDialog;
import com.calderio.met.base.CommonBaseAdater;
import com.calderio.met.base.CommonBaseViewHolder;
import com.calderio.met.event.LocationFriendEvent;
import com.calderio.met.event.NotifyDynamicUpdateAfterDelEvent;
import com.calderio.met.eventbus.EventBus;
import com.calderio.met.interfaces.AddOrCancelPraiseListener;
import com.calderio.met.interfaces.AddOrDeleteCommentListener;
import com.calderio.met.model.CommentPraise;
import com.calderio.met.model.DynamicInfo;
import com.calderio.met.model.ExploreFriendModel;
import com.calderio.met.model.ImageModel;
import com.calderio.met.model.JSONParamsBaseModel;
import com.calderio.met.net.HttpRequestDynamics;
import com.calderio.met.utils.ColorUtils;
import com.calderio.met.utils.DateUtil;
import com.calderio.met.utils.DensityUtils;
import com.calderio.met.utils.EmotionUtil;
import com.calderio.met.utils.FrescoConfigConstants;
import com.calderio.met.utils.LogUtils;
import com.calderio.met.utils.ScreenUtils;
import com.calderio.met.utils.SharedPreferencedUtils;
import com.calderio.met.utils.ToastHelper;
import com.calderio.met.utils.UIUtils;
import com.calderio.met.view.DynamicImageGridView;
import com.calderio.met.view.InputAnywhereView;
import com.calderio.met.view.PraiseBtnView;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * Implements ChangePraiseValueInterface so that each AddOrCancelPraiseListener created in convert
 * can call ChangePraiseValue on this adapter.
 */
public class DynamicsListPersonalAdapter extends CommonBaseAdater<DynamicInfo> implements AddOrCancelPraiseListener.ChangePraiseValueInterface {

    /**
     * Created on the first comment or reply tap and then reused for every row; dismissInputView
     * hides it.
     */
    private InputAnywhereView inputView;
    /**
     * Overwritten on each bind, so it only refers to the most recently bound row's avatar view.
     */
    private SimpleDraweeView img_avator = null;
    private Uri uri = null;
    /**
     * Cached local avatar file path, read once in the constructor; when it is null the own-post
     * avatar keeps the resource URI.
     */
    private String path = null;
    private String myNickName = null;
    /**
     * Compared against u_id, duid and puid to recognise the viewer's own posts, own praise and own
     * comments.
     */
    private String mid = null; //本人Id
    private LayoutInflater inflater = null;
    private LinearLayout rl_comment_list = null;
    private RelativeLayout rl_praise_avator_ly = null;
    private RelativeLayout rl_comment_ly = null;
    private TextView tv_comment_content = null;
    private int color = 0;
    private int colorGray = 0; //灰色
    private SpannableString ss;
    /**
     * Set by TextSpanClick.onClick and cleared by the next click or long click on the comment
     * view. This makes a tap on a name span skip the reply input or the operate dialog once.
     */
    private boolean isClickSpan = false;
    /**
     * Area last recorded by a genRect overload for the open comment input; null until the first
     * comment or reply tap, and again after setNull2CommentRect.
     */
    private Rect commentRect;
    private TextView tv_location = null;
    private ImageView img_iconLocation = null;
    private TextView tv_stayTime = null;
    private SpannableString stayTime = null;
    /**
     * Shared by all rows: while true, praise taps on any row are ignored, until ChangePraiseValue
     * resets it.
     */
    private boolean isPraise = false;
    private DynamicImageGridView gridView = null;
    private DynamicPraiseAvatorAdapter avatorAdapter = null;
    /**
     * Id of the person whose page this is; taps on this id go to the map, and taps on any other id
     * open that user's dynamics page.
     */
    private String personId;
    private boolean isDBData = false; //show the data if it is database storage
    private ViewGroup.LayoutParams lp;

    /**
     * All preference values are read once here, so a later change to the cached nickname, avatar
     * path or user id is only seen by a new adapter.
     */
    public DynamicsListPersonalAdapter(Context ctx, List<DynamicInfo> listData, String personId) {
        super(ctx, listData);
        setResource(R.layout.list_item_dynamics);
        this.uri = Uri.parse("res:///2130903088");
        this.path = SharedPreferencedUtils.getString(mContext, "userAvatorPath");
        lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.myNickName = SharedPreferencedUtils.getString(mContext, "nickName"); //从缓存 获取
        // color tints nickname spans and the stay-time prefix; colorGray tints the reply word
        // between two nicknames.
        color = ColorUtils.getResourcesColor(R.color.select_time_text_color); //名字颜色
        colorGray = ColorUtils.getResourcesColor(R.color.black_gray); //回复灰色
        inflater = LayoutInflater.from(mContext);
        this.personId = personId;
        this.mid = SharedPreferencedUtils.getString(mContext, "UserId");

    }

    /**
     * Fills one row from model. Sections that can hide set their visibility in every branch, so
     * state left from an earlier bind does not show through.
     */
    @Override
    public void convert(final CommonBaseViewHolder holder, final DynamicInfo model) {

        // Set from the model first; it is overwritten with the cached nickname when the post is
        // the viewer's own.
        holder.setText(R.id.tv_name, model.getNickname()); //名字

        // Computed before any listener is created and captured by the praise click. It is null
        // when content1 is null, which hides the praise and comment sections and shows the
        // unpressed praise icon.
        final IsVisibleParams isVisibleParams = isVisibleParams(model.getContent1());
        /**
         * 评论布局
         */
        ImageView commentView = holder.getView(R.id.img_comment_btn);
        commentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //显示评论布局
                //为减少部分耗时操作，使用延迟加载的方式处理
                if (inputView == null) {
                    inputView = new InputAnywhereView(mContext);
                }

                // Comment on the post: the input is shown for the post's is_id, and its send
                // listener is built on each tap so that it captures this row's model. genRect then
                // records the row's area, measured against the comment button's parent, for
                // outside-tap checks through getCommentRect.
                inputView.show(model.getIs_id());

                //2.评论动态
                if (model.getFid() == null) { //本人
                    inputView.setHint("评论");
                } else { //好友
                    inputView.setHint("评论");
                }

                //设置监听器
                inputView.setOnSendClickListener(new AddOrDeleteCommentListener(mContext, mid, model));

                // 确定在点击区以外
                genRect(holder.getmConvertView(), (View) v.getParent());

            }
        });

        // posttime must be a numeric string; Long.valueOf throws on anything else.
        holder.setText(R.id.tv_time, DateUtil.getReleaseTime(Long.valueOf(model.getPosttime()))); //发布时间

        /**
         * 头像
         */

        img_avator = holder.getView(R.id.img_avator_dynamic);
        // The resource URI is set first and replaced only when an avatar source is found. Own-post
        // test: for database rows (isDBData) a null fid means the viewer's post; for server rows
        // u_id must equal mid. For example, isDBData false, u_id "42" and mid "42" show the cached
        // avatar file and the cached nickname.
        img_avator.setImageURI(uri);

        //本人名字，头像
        //判断是本人头像
        if (model.getFid() == null && isDBData) {
            // 确定本人头像信息 取缓存
            if (path != null) {
                img_avator.setImageURI(Uri.fromFile(new File(path)));
            }
            holder.setText(R.id.tv_name, myNickName);

        } else if (mid.equals(model.getU_id()) && !isDBData) {

            // 确定本人头像信息 取缓存
            if (path != null) {
                img_avator.setImageURI(Uri.fromFile(new File(path)));
            }
            holder.setText(R.id.tv_name, myNickName);

        } else { //好友
            // For other users thumb is preferred over small; when both are null the resource URI
            // set above stays.
            if (model.getThumb() != null) { //头像
                img_avator.setImageURI(Uri.parse(model.getThumb()));
            } else if (model.getSmall() != null) { //头像
                img_avator.setImageURI(Uri.parse(model.getSmall()));
            }

        }
        /**
         * 头像点击事件 direct to location
         */
        img_avator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //友盟统计-头像点击
                MobclickAgent.onEvent(mContext, "event_dynamic_head");
                // Example: personId "7" and post u_id "9" open user 9's page, while an empty
                // personId or an equal id goes to the map for this post.
                if (!TextUtils.equals(personId, model.getU_id()) && !TextUtils.isEmpty(personId)) {
                    //好友的动态界面
                    toDisplayFriendDynamicInfo(model.getU_id());
                } else {
                    //定位该点
                    toMapActivity(model);
                }
            }
        });

        final TextView tv_content = holder.getView(R.id.tv_content_dynamic);
        // Both a null and an empty content hide the text view.
        if (!TextUtils.isEmpty(model.getContent())) { //动态内容
            tv_content.setVisibility(View.VISIBLE);
            tv_content.setText(model.getContent()); //内容
        } else {
            tv_content.setVisibility(View.GONE);
        }

        /**
         * 点赞按钮
         */
        final PraiseBtnView img_praise_btn = holder.getView(R.id.img_praise_btn);

        // The red icon means the viewer's own praise was found in content1; the tag records which
        // of the two states was set.
        if (isVisibleParams != null && isVisibleParams.isVisibleRedColor4PraiseImageViewBtn) {
            img_praise_btn.setImageResource(R.mipmap.icon_press_praise);
            img_praise_btn.setTag("PRAISE_IMAGE_BTN_RED_TAG");
        } else {
            img_praise_btn.setImageResource(R.mipmap.icon_unpress_praise);
            img_praise_btn.setTag("PRAISE_IMAGE_BTN_COMMAND_TAG");
        }

        img_praise_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is built on each tap and gets the viewer's existing praise entry,
                // or null when there is none or content1 was null. It must be attached before
                // img_praise_btn.onClick() runs.
                if (!isPraise) {

                    isPraise = true;

                    AddOrCancelPraiseListener addOrCancelPraiseListener = new AddOrCancelPraiseListener(mContext, mid, model, img_praise_btn,isVisibleParams == null ? null : isVisibleParams.commentPraise);

                    addOrCancelPraiseListener.setChangePraiseValueInterface(DynamicsListPersonalAdapter.this);

                    img_praise_btn.setCancelOrAddPraiseInterface(addOrCancelPraiseListener);

                    img_praise_btn.onClick();

                }

            }
        });


        rl_praise_avator_ly = holder.getView(R.id.rl_praise_avator_ly);
        if (model.getContent1() != null && isVisibleParams != null && isVisibleParams.isVisiblePraiseLayout) {
            if (model.getContent1() != null && model.getContent1().size() > 0) {
                // Only entries with a duid are praises. Inserting each at index 0 reverses their
                // order, so [A, B, C] is shown as C, B, A.
                List<CommentPraise> datas = new ArrayList<>();
                gridView = holder.getView(R.id.gridView_avator);

                rl_praise_avator_ly.setVisibility(View.VISIBLE);
                datas.clear();
                for (CommentPraise commentPraise : model.getContent1()) {
                    if (commentPraise.getDuid() != null) {
                        datas.add(0,commentPraise);
                    }
                }
                avatorAdapter = new DynamicPraiseAvatorAdapter(mContext, datas);
                gridView.setAdapter(avatorAdapter);
                //头像点击事件
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The item comes from the avatar adapter's list; a praiser other than
                        // personId opens that praiser's page, otherwise the map opens for this
                        // post.
                        final CommentPraise commentPraise = (CommentPraise) parent.getItemAtPosition(position);
                        // A praiser other than the page's person opens that praiser's page.
                        if (!TextUtils.equals(personId, commentPraise.getDuid()) && personId != null) {
                            //好友的动态界面
                            toDisplayFriendDynamicInfo(commentPraise.getDuid());
                        } else {
                            //定位该点
                            toMapActivity(model);
                        }
                    }
                });

            }
        } else {
            // Hidden when content1 is null or none of its entries has a duid.
            rl_praise_avator_ly.setVisibility(View.GONE);
        }

        /**
         * view 的嵌套
         */
        rl_comment_ly = holder.getView(R.id.rl_comment_ly);
        // 1.先加载内容布局
        if (model.getContent1() != null && isVisibleParams != null && isVisibleParams.isVisibleCommentLayout) {
            // The list is emptied and rebuilt on every bind, so comment views from an earlier bind
            // are never kept.
            rl_comment_list = holder.getView(R.id.rl_comment_list);
            rl_comment_ly.setVisibility(View.VISIBLE);
            //先删除上一个
            rl_comment_list.removeAllViews();
            //2.再加载动态布局
            for (int i = 0; i < model.getContent1().size(); i++) {
                // Only entries that isVisibleParams marked with setIsComment(true), that is those
                // with a puid, become comment lines; getIsComment can be null for the rest.
                if (model.getContent1().get(i).getIsComment() != null && model.getContent1().get(i).getIsComment()) {

                    //2.1 创建评论布局
                    tv_comment_content = new TextView(mContext);

                    // A new view is created per comment, and these params are passed again to
                    // addView below.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    tv_comment_content.setLayoutParams(lp);
                    tv_comment_content.setGravity(Gravity.CENTER_VERTICAL);

                    tv_comment_content.setTextSize(13f);
                    tv_comment_content.setPadding(0, 3, 0, 0);
                    // Adds 6dp of extra spacing between wrapped lines of a comment.
                    tv_comment_content.setLineSpacing(DensityUtils.dp2px(mContext, 6), 1f);
                    tv_comment_content.setBackgroundResource(R.color.transparent);
                    // 设置 SpannableString
                    String commentNickName = model.getContent1().get(i).getNickname();
                    String replyNickName = model.getContent1().get(i).getHnickname();
                    // Reply form, used only when both nicknames are non-empty:
                    // "<hnickname>回复<nickname>: <hcontent>".
                    if (!TextUtils.isEmpty(commentNickName) && !TextUtils.isEmpty(replyNickName)) {
                        //回复： 的情况
                        ss = new SpannableString(replyNickName + "回复" + commentNickName + ": " + model.getContent1().get(i).getHcontent());
                        //setTextClick
                        ss.setSpan(new TextSpanClick(17), 0, replyNickName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // Example: "Ann" and "Bo" give "Ann回复Bo: hi". Span 17 covers [0,3) for the
                        // reply author (huid), span 33 covers the gray reply word at [3,5), and
                        // span 18 covers [5,7) for the commenter (puid). Span 33 makes a tap on
                        // the reply word count as a span tap.
                        ss.setSpan(new TextSpanClick(33), replyNickName.length(), replyNickName.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ss.setSpan(new TextSpanClick(18), replyNickName.length() + 2, replyNickName.length() + commentNickName.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ss.setSpan(new ForegroundColorSpan(color), 0, replyNickName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ss.setSpan(new ForegroundColorSpan(color), replyNickName.length() + 2, replyNickName.length() + commentNickName.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ss.setSpan(new ForegroundColorSpan(colorGray), replyNickName.length(), replyNickName.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    } else if (!TextUtils.isEmpty(commentNickName)) {
                        //回复方的内容为空
                        //评论 ：
                        ss = new SpannableString(commentNickName + ": " + model.getContent1().get(i).getContent());
                        // Plain comment form "<nickname>: <content>", with a single clickable,
                        // tinted span over the name that maps to puid.
                        ss.setSpan(new TextSpanClick(18), 0, commentNickName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ss.setSpan(new ForegroundColorSpan(color), 0, commentNickName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // Replaces tokens of the form "[/em_" plus two digits plus "]" inside the
                    // spanned text.
                    tv_comment_content.setText(EmotionUtil.getExpressionFromSpanableString(mContext, ss, "\\[/em_[0-9]{2}\\]"));
                    // Without LinkMovementMethod the ClickableSpans would get no taps.
                    tv_comment_content.setMovementMethod(LinkMovementMethod.getInstance());
                    //回复 -- 评论 | 评论
                    if (!TextUtils.isEmpty(commentNickName) && !TextUtils.isEmpty(replyNickName)) {
                        // The default tag holds the id that a reply targets: huid with hnickname
                        // and hcontent for reply lines, puid with nickname and content for plain
                        // comments. The listeners read these tags back instead of capturing the
                        // loop index.
                        tv_comment_content.setTag(model.getContent1().get(i).getHuid());
                        tv_comment_content.setTag(R.id.comment_name_id, model.getContent1().get(i).getHnickname());
                        tv_comment_content.setTag(R.id.comment_content_id, model.getContent1().get(i).getHcontent());
                    } else {
                        tv_comment_content.setTag(model.getContent1().get(i).getPuid());
                        tv_comment_content.setTag(R.id.comment_name_id, model.getContent1().get(i).getNickname());
                        tv_comment_content.setTag(R.id.comment_content_id, model.getContent1().get(i).getContent());
                    }

                    //头部param
                    tv_comment_content.setTag(R.id.comment_pid_id, model.getContent1().get(i).getPid());  //删除评论使用
                    // The index into content1 and the model, read by TextSpanClick and the
                    // long-click handler to find this entry again.
                    tv_comment_content.setTag(R.id.comment_position_id, i);
                    tv_comment_content.setTag(R.id.comment_model_id, model);

                    tv_comment_content.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The tap already landed on a name or reply span, so only the flag is
                            // cleared.
                            if (isClickSpan) { //如在ClickSpan中点击有效
                                isClickSpan = false; //重置
                            } else {
                                //在当前View 作用
                                // 区分为好友动态还本人动态
                                String puid = (String) v.getTag();
                                // A reply is offered unless the commenter is the viewer; when mid
                                // is null it is always offered.
                                String name = (String) v.getTag(R.id.comment_name_id);
                                //如果是自己不进行回复
                                if (mid == null || !mid.equals(puid)) {
                                    if (inputView == null) {
                                        inputView = new InputAnywhereView(mContext);
                                    }

                                    // The input is keyed by the commenter's id rather than the
                                    // post id, and the hint names the person being replied to.
                                    inputView.show(puid); //每条评论的发布人ID

                                    inputView.setHint("回复:" + name);

                                    inputView.setOnSendClickListener(new AddOrDeleteCommentListener(mContext, mid, puid, name, model));

                                    // Records this comment line's area, extended 5dp downward, as
                                    // the area for outside taps.
                                    genRect(v, DensityUtils.dp2px(mContext, 5));
                                }
                            }
                        }
                    });
                    //长点击
                    tv_comment_content.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (isClickSpan) { //如在ClickSpan中点击有效
                                isClickSpan = false; //重置
                            } else {
                                String puid = (String) v.getTag();
                                // Index i from bind time. The context must be a
                                // DynamicPersonalInfoActivity, because it is cast to that type to
                                // show the operate dialog for this entry.
                                Integer position = (Integer) v.getTag(R.id.comment_position_id);
                                ((DynamicPersonalInfoActivity) mContext).setDeleteCommentInterface(new AddOrDeleteCommentListener(mContext, mid, model));
                                ((DynamicPersonalInfoActivity) mContext).showOperateDialog(puid, (String) v.getTag(R.id.comment_content_id), model, model.getContent1().get(position));
                            }

                            // Returning true consumes the long press.
                            return true;
                        }
                    });

                    rl_comment_list.addView(tv_comment_content, lp);
                }
            }
        } else {
            rl_comment_ly.setVisibility(View.GONE);
        }


        /**
         * 动态图片
         */
        SimpleDraweeView mDraweeView = holder.getView(R.id.img_content_dynamic);

        GridView gridViewImage = holder.getView(R.id.gridView_dynamics_image);

        // More than one image uses the grid, exactly one uses the single drawee loaded from
        // thumbUrl, and null or empty hides both.
        if (model.images != null && model.images.size() > 1) {
            mDraweeView.setVisibility(View.GONE);
            gridViewImage.setVisibility(View.VISIBLE);
            DynamicContentImageAdapter adapter = new DynamicContentImageAdapter(mContext, model.images);
            gridViewImage.setAdapter(adapter);

            gridViewImage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    //点击查看大图
                    List<String> imageLargeList = getImageList(model.images);
                    // The full-size image field of every entry is passed, opening at the tapped
                    // position.
                    displayLargeImage(position, imageLargeList);
                }
            });

        } else if (model.images != null && model.images.size() == 1) {
            mDraweeView.setVisibility(View.VISIBLE);
            gridViewImage.setVisibility(View.GONE);
            GenericDraweeHierarchy gdh = FrescoConfigConstants.getGenericDraweeHierarchy(mContext);

            mDraweeView.setHierarchy(gdh);
            // 网络获取图片
            ImageRequest imageRequest = FrescoConfigConstants.getImageRequest(mDraweeView,
                    model.images.get(0).thumbUrl);
            // The request and controller come from FrescoConfigConstants, with the hierarchy set
            // just above.
            DraweeController draweeController = FrescoConfigConstants.getDraweeController(imageRequest,
                    mDraweeView);
            mDraweeView.setController(draweeController);

            mDraweeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<String> imageLargeList = getImageList(model.images);
                    displayLargeImage(0, imageLargeList);
                }
            });

        } else if ((model.images != null && model.images.size() == 0) || model.images == null) {
            // With no images, both image views are hidden.
            mDraweeView.setVisibility(View.GONE);
            gridViewImage.setVisibility(View.GONE);
        }

        /**
         * 位置信息与停留时长
         */
        tv_location = holder.getView(R.id.tv_location);
        // Location decides the chain: no location hides all three views, location with stay time
        // shows all three, and location alone hides only the stay time.
        img_iconLocation = holder.getView(R.id.img_location);
        tv_stayTime = holder.getView(R.id.tv_residence_time);
        if (TextUtils.isEmpty(model.getLocation())) {
            isVisibelLocaAndStayTime(false, false, false);
        } else if (!TextUtils.isEmpty(model.getLocation()) && !TextUtils.isEmpty(model.getStaytime())) {
            isVisibelLocaAndStayTime(true, true, true);
            tv_location.setText(model.getLocation());
            // Only the "停留:" prefix is tinted; the stay time after it keeps the default color.
            stayTime = new SpannableString("停留:" + model.getStaytime());
            stayTime.setSpan(new ForegroundColorSpan(color), 0, "停留:".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv_stayTime.setText(stayTime);
        } else if (!TextUtils.isEmpty(model.getLocation()) && TextUtils.isEmpty(model.getStaytime())) {
            isVisibelLocaAndStayTime(true, true, false);
            tv_location.setText(model.getLocation());
        }

        /**
         * 动态删除按钮
         */

        final ImageView img_deleteBtn = holder.getView(R.id.img_delete);

        // Same own-post test as for the avatar. Info keeps is_id, UUID and the row position from
        // bind time for the delete that follows.
        if (model.getFid() == null && isDBData) { //本人
            //设置tag
            Info info = new Info(model.getIs_id(), holder.getmPosition());
            info.UUID = model.getUUID();
            img_deleteBtn.setTag(info);
            isVisibleDelBtn(img_deleteBtn);
        } else if (mid.equals(model.getU_id()) && !isDBData) { //本人
            //设置tag
            Info info = new Info(model.getIs_id(), holder.getmPosition());
            info.UUID = model.getUUID();
            img_deleteBtn.setTag(info);
            isVisibleDelBtn(img_deleteBtn);
        } else { //非本人
            // Posts by others get no delete button.
            img_deleteBtn.setVisibility(View.GONE);
        }


    }

    /**
     * 控制删除按钮的可见性
     *
     * @param img_deleteBtn
     */
    private void isVisibleDelBtn(ImageView img_deleteBtn) {
        // The listener is set on every own-post bind, and clicking only opens the confirm dialog.
        img_deleteBtn.setVisibility(View.VISIBLE);
        img_deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //友盟统计-删除
                MobclickAgent.onEvent(mContext,"event_dynamic_del");
                //主要后面使用异步请求
                showDeleteDialog(v);

            }
        });
    }

    /**
     * Called back by the praise listener when it is finished, which lets praise taps through
     * again.
     */
    @Override
    public void ChangePraiseValue() {
        isPraise = false;
    }

    /**
     * 展示大图
     *
     * @param position
     * @param imageList
     */
    private void displayLargeImage(int position, List<String> imageList) {
        // Copies into an ArrayList because putStringArrayListExtra needs one, and marks the
        // entries as network URLs opening at position.
        Intent intent = new Intent(mContext, DisplayScaleImageActivity.class);
        ArrayList<String> images = new ArrayList<>();

        images.addAll(imageList);
        intent.putStringArrayListExtra("LARGE_IMAGE_LIST", images);
        intent.putExtra("IS_NET_URL", true);
        intent.putExtra("CLICK_POSITION", position);
        UIUtils.startActivity(intent);
    }

    /**
     * 删除弹窗
     * 1.删除后刷新
     * 2.删除后提示
     */
    private void showDeleteDialog(final View v) {
        // The left button cancels and does nothing; the right button confirms the delete.
        new BaseDialog(mContext, 0,
                "提示", "您确定删除该信息",
                "取消", "确定", new BaseDialog.OnSampleDialogListener() {
            @Override
            public void btnLeft() {
            }

            @Override
            public void btnRight() {
                //需要关联ID
                //异步加载
                if (v.getTag() != null) {
                    // A non-null tag means no delete is running for this button.
                    deleteDynamic(v);
                } else {
                    // A null tag means deleteDynamic has taken the Info and not yet put it back,
                    // so a second confirm only shows a toast.
                    ToastHelper.showToastSafe("正在删除!");
                }
            }
        }).show();
    }

    /**
     * 删除动态
     */
    private void deleteDynamic(final View v) {
        // The tag is taken and cleared at the start of the request and put back in both the
        // response and the error callback. Repeated taps in between see null and cannot start a
        // second delete.
        new Thread() {
            @Override
            public void run() {
                //1.同步网络删除
                //2.同步本地删除
                final Info info = (Info) v.getTag();
                v.setTag(null);
                HttpRequestDynamics.getInstance(mContext).deleteDynamicInfo(info.is_id, new Response.Listener<JSONParamsBaseModel>() {
                    @Override
                    public void onResponse(JSONParamsBaseModel response) {

                        // "000000" is the only code treated as success; any other code shows
                        // nothing and just puts the tag back.
                        if ("000000".equals(response.errorCode)) {
                            ToastHelper.showToastSafe("信息删除成功");
                            //本地 同步数据库删除
                            List<DynamicInfo> dynamicInfoList = DataSupport.where("is_id = ?", info.is_id).find(DynamicInfo.class);
                            // Deletes only the first local row with this is_id, by its LitePal id,
                            // and logs when no row was removed.
                            if (dynamicInfoList != null && dynamicInfoList.size() > 0) {
                                LogUtils.e("is_id =" + info.is_id);
                                int deletedRows = DataSupport.delete(DynamicInfo.class, dynamicInfoList.get(0).getId());
                                if (deletedRows == 0) {
                                    LogUtils.e("服务器数据删除成功！但同步删除数据失败！");
                                }
                            }

                            //刷新数据
                            EventBus.getDefault().post(new NotifyDynamicUpdateAfterDelEvent(info.position));
                        }
                        // The tag is put back on success too; the event carries the row position
                        // captured at bind time.
                        v.setTag(info);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ToastHelper.showToastSafe("信息删除失败,请稍后再试");
                        LogUtils.e("服务器数据删除失败！");
                        v.setTag(info);
                    }
                });

            }
        }.start();
    }

    /**
     * Collects each entry's full-size image URL in order; null or empty input gives an empty list.
     */
    private List<String> getImageList(List<ImageModel> images) {
        List<String> list = new ArrayList<>();
        if (images != null && images.size() > 0) {
            for (ImageModel imageModel : images) {
                list.add(imageModel.image);
            }
        }
        return list;
    }

    /**
     *
     * @param isDisplayLocation 显示地址信息
     * @param isDisplayImg4Location  显示地址前的图标
     * @param isDisplayStayTime 显示停留时间
     */
    private void isVisibelLocaAndStayTime(boolean isDisplayLocation, boolean isDisplayImg4Location, boolean isDisplayStayTime) {
        // Acts on the tv_location, img_iconLocation and tv_stayTime fields, so it must run after
        // convert has assigned them for the current row.
        if (isDisplayLocation) {
            tv_location.setVisibility(View.VISIBLE);
        } else {
            tv_location.setVisibility(View.GONE);
        }
        if (isDisplayImg4Location) {
            img_iconLocation.setVisibility(View.VISIBLE);
        } else {
            img_iconLocation.setVisibility(View.GONE);
        }
        if (isDisplayStayTime) {
            tv_stayTime.setVisibility(View.VISIBLE);
        } else {
            tv_stayTime.setVisibility(View.GONE);
        }
    }


    /**
     * 判断点击区
     *
     * @param v
     * @param commentParam 需要改变的View
     */
    private void genRect(View v, View commentParam) {
        // Example: a row visible from y 1000 and clipped at screen height 1280, with height 400,
        // and commentParam at y 200 with visible top 1200, gives culcPadding 200 and coverH 0.
        // bottom then becomes 400 - 0 + 1000 = 1400, the row's unclipped bottom.
        commentRect = new Rect();
        v.getGlobalVisibleRect(commentRect);
        Rect rect = new Rect();
        int topY = (int) commentParam.getY();
        commentParam.getGlobalVisibleRect(rect);
        int culcPadding = rect.top - commentRect.top;
        int coverH = topY - culcPadding;
        // Only a rect that reaches the screen's bottom edge is recomputed; rows that are fully
        // visible keep their visible rect.
        if (commentRect.bottom >= ScreenUtils.getScreenHeight(mContext)) {
            commentRect.bottom = v.getHeight() - coverH + commentRect.top;
        }
    }

    /**
     * 判断点击区
     */
    private void genRect(View v, int delta) {
        // Keeps the view's visible rect, grown downward by delta pixels.
        commentRect = new Rect();
        v.getGlobalVisibleRect(commentRect);
        commentRect.bottom = commentRect.bottom + delta;
    }

    /**
     * 获取当前位置--外部使用
     *
     * @return
     */
    public Rect getCommentRect() {
        // Returns the live field, not a copy; it is null before any comment tap and after
        // setNull2CommentRect.
        return commentRect;
    }

    /**
     * 置空
     */
    public void setNull2CommentRect() {
        commentRect = null;
    }

    /**
     * 点击事件处理
     */
    private final class TextSpanClick extends ClickableSpan {

        /**
         * 17 is the reply author's name, 18 the commenter's name and 33 the reply word; the value
         * is fixed when the span is created.
         */
        private int status;
        String msgStr = "";

        public TextSpanClick(int status) {
            this.status = status;
        }

        /**
         * Removes the link underline; the color comes from the separate ForegroundColorSpan.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View v) {

            // v is the comment TextView, and the tags set in convert lead back to the content1
            // entry.
            DynamicInfo model = (DynamicInfo) v.getTag(R.id.comment_model_id);
            Integer position = (Integer) v.getTag(R.id.comment_position_id);

            switch (status) {
                case 17: {  //回复的人
                    // Every handled status sets isClickSpan, so that the comment view's click or
                    // long click skips once after a span tap.
                    isClickSpan = true;
                    msgStr = "我是回复的人";
                    String huid = model.getContent1().get(position).getHuid();

                    clickName(model, huid);
                }
                break;
                case 18: { //评论人
                    isClickSpan = true;
                    msgStr = "我评论的";
                    String puid = model.getContent1().get(position).getPuid();

                    clickName(model, puid);
                }

                break;
                case 33: {  //空白区 避免用户点击一个字符时 弹出输入框
                    isClickSpan = true;
                }
                break;
                default:
                    break;
            }

        }
    }

    /**
     * Tag on the delete button that ties it to a post's is_id and its position at bind time.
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

    //提供isVisibleCommentLayout 和 isVisiblePraiseLayout两个值，方便布局控制
    private class IsVisibleParams {
        /**
         * Every flag starts false; isVisibleParams sets the flags to true and sets commentPraise
         * to the viewer's own praise entry.
         */
        public boolean isVisibleCommentLayout = false;
        public boolean isVisiblePraiseLayout = false;
        public boolean isVisibleRedColor4PraiseImageViewBtn = false;
        public CommentPraise commentPraise = null;
    }

    //返回用户数据 点赞 并控制CommentLayout和PraiseLayout的显示
    private IsVisibleParams isVisibleParams(List<CommentPraise> commentPraisesList) {
        // Returns null for a null list and all-false flags for an empty one. Example: [{puid "5"},
        // {duid = mid}] sets the comment flag (marking entry 1), the praise flag and the red flag,
        // with commentPraise = entry 2.
        IsVisibleParams isVisibleParams = null;
        if (commentPraisesList != null) {
            isVisibleParams = new IsVisibleParams();
            for (CommentPraise commentPraise : commentPraisesList) {
                //评论
                if (commentPraise.getPuid() != null) {
                    isVisibleParams.isVisibleCommentLayout = true;
                    // Changes the model's own entries; the comment loop in convert depends on this
                    // mark.
                    commentPraise.setIsComment(true);
                }

                //点赞
                if (commentPraise.getDuid() != null) {
                    isVisibleParams.isVisiblePraiseLayout = true;

                }

                // When several entries carry the viewer's duid, the last one becomes
                // commentPraise.
                if (mid.equals(commentPraise.getDuid())) {
                    isVisibleParams.isVisibleRedColor4PraiseImageViewBtn = true;
                    isVisibleParams.commentPraise = commentPraise;
                }

            }
        }
        return isVisibleParams;
    }

    //点击其他地方隐藏添加评论控件
    public void dismissInputView() {
        // Does nothing if the input was never created or is already hidden.
        if (inputView != null && inputView.getIsShow()) {
            inputView.dismiss();
        }
    }

    /**
     * 跳转到好友的动态界面
     *
     * @param fid
     */
    private void toDisplayFriendDynamicInfo(String fid) {
        // The id goes in the FRIEND_ID extra of a new DynamicPersonalInfoActivity.
        Intent dynamicIntentFriend = new Intent(mContext, DynamicPersonalInfoActivity.class);
        dynamicIntentFriend.putExtra("FRIEND_ID", fid);
        UIUtils.startActivity(dynamicIntentFriend);
    }

    /**
     * 外部数据初始化
     *
     * @param isDBData 显示数据库的数据
     */
    public void setIsDBData(boolean isDBData) {
        // Read during convert, so it only affects rows bound after the call.
        this.isDBData = isDBData;
    }

    private void clickName(DynamicInfo model, String uid) {

        // TextUtils.equals is null-safe, and two null ids count as equal, which leads to the map.
        if (TextUtils.equals(personId, uid)) {
            //定位该点
            toMapActivity(model);
        } else {
            //好友的动态界面
            toDisplayFriendDynamicInfo(uid);
        }
    }

    /**
     * 进入定位界面
     *
     * @param model
     */
    private void toMapActivity(DynamicInfo model) {
        //跳转定位下标的点
        ExploreFriendModel selectedFriend = new ExploreFriendModel();
        // The map target uses personId with the post's coordinates, nickname and avatar; avator
        // stays unset when the post has neither thumb nor small. The LocationFriendEvent is posted
        // before MainActivity is started.
        selectedFriend.friend_id = personId;
        selectedFriend.lon = model.getLon();
        selectedFriend.lat = model.getLat();
        selectedFriend.name = model.getNickname();
        selectedFriend.lbs_state = "0";

        if (model.getThumb() != null) { //头像
            selectedFriend.avator = model.getThumb();
        } else if (model.getSmall() != null) { //头像
            selectedFriend.avator = model.getSmall();
        }
        //定位事件
        LocationFriendEvent event = new LocationFriendEvent(selectedFriend);
        EventBus.getDefault().post(event);

        Intent mapIntent = new Intent(mContext, MainActivity.class);
        UIUtils.startActivity(mapIntent);
    }
}
