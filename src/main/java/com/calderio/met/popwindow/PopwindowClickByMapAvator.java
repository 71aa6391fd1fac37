/*
 * Builds a popup card for one map marker's dynamic entry. getInstance stores the entry in a static
 * field and then constructs a new instance. The constructor inflates the layout and runs
 * initDatas, which chooses which of the image, text, location and stay-time rows are visible,
 * computes a fixed window height in mheight and creates the PopupWindow with it. showMapPopWin
 * then turns a screen point into a window origin through popPoint, which also picks a background
 * via setBg according to where the point lies. The static entry must be set before construction
 * because initDatas reads it from inside the constructor.
 */
package com.calderio.met.popwindow;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calderio.met.R;
import com.calderio.met.model.ResponseNewDynamicModel;
import com.calderio.met.utils.DateUtil;
import com.calderio.met.utils.DensityUtils;
import com.calderio.met.utils.ScreenUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

/**
 * 动态： 点击地图头像弹出的详细文本
 */
public class PopwindowClickByMapAvator {

    /**
     * Shared by all instances and read by initDatas during construction; getInstance overwrites it
     * on every call, so it holds the entry of the most recently built popup.
     */
    private static ResponseNewDynamicModel.OneOfDynamics mDynamicsInfo ;
    private LinearLayout mainLayout ;
    private RelativeLayout topLayout ;
    private SimpleDraweeView img_positionScene ;
    private TextView tv_name ;
    private TextView tv_time ;
    private TextView tv_location ;
    private TextView tv_stayTime ;
    private TextView tv_dynamicsContent ;
    private View view_horizontal ;

    private ImageView img_locationIcon ;
    private ImageView img_timeIcon ;

    private Context mContext ;

    private int screenH ;
    private int screenW ;

    private Drawable topDrawble ;
    private Drawable bottomDrawble ;

    /**
     * Window height in pixels, set by exactly one branch of initDatas and passed to setHeight in
     * initPopWindow; popPoint later reads it back through popWin.getHeight().
     */
    private int mheight ;

    private View currentViewLayout ;
    private PopupWindow popWin ;

    public static PopwindowClickByMapAvator getInstance(Context context, ResponseNewDynamicModel.OneOfDynamics dynamicsInfo){
        //每次获取一个新的对象，以便对应不同Marker的数据
        mDynamicsInfo = dynamicsInfo ;
        return new PopwindowClickByMapAvator(context) ;
    }

    private PopwindowClickByMapAvator(Context context){
        this.mContext = context ;
        // Order matters: initView must bind the views before initDatas fills them, and initDatas
        // creates popWin; screenH, screenW and the drawables are only read later by popPoint and
        // setBg, when the window is shown.
        initView();
        initListener();
        initDatas();
        screenH = ScreenUtils.getScreenHeight(context);
        screenW = ScreenUtils.getScreenWidth(context);
        initDrawble() ;
    }

    private void initDrawble() {
        topDrawble = mContext.getResources().getDrawable(R.drawable.bg_map_pop_top) ;
        bottomDrawble = mContext.getResources().getDrawable(R.drawable.bg_map_popwindow) ;
    }

    private void initView() {
        //每次弹出窗口，都重新加载一个窗口布局文件
        Fresco.initialize(mContext);
        // Fresco is initialized just before this inflation because the layout holds the
        // SimpleDraweeView bound below, which relies on the Fresco pipeline.
        currentViewLayout = LayoutInflater.from(mContext).inflate(R.layout.popwindow_avatar_map_information, null) ;
        mainLayout = (LinearLayout) currentViewLayout.findViewById(R.id.main_bg_pop) ;
        topLayout = (RelativeLayout) currentViewLayout.findViewById(R.id.top_layout) ;
        img_positionScene = (SimpleDraweeView) currentViewLayout.findViewById(R.id.img_position_scene) ;
        tv_name = (TextView) currentViewLayout.findViewById(R.id.tv_name) ;
        tv_time = (TextView) currentViewLayout.findViewById(R.id.tv_time) ;
        tv_location = (TextView) currentViewLayout.findViewById(R.id.tv_location) ;
        tv_stayTime = (TextView) currentViewLayout.findViewById(R.id.tv_stay_time) ;
        tv_dynamicsContent = (TextView) currentViewLayout.findViewById(R.id.tv_content_dynamic) ;
        // The text row starts hidden; displayImageOrContent sets its final visibility in
        // initDatas.
        tv_dynamicsContent.setVisibility(View.GONE);
        img_locationIcon = (ImageView) currentViewLayout.findViewById(R.id.img_location_icon) ;
        img_timeIcon = (ImageView) currentViewLayout.findViewById(R.id.img_time_icon) ;
        view_horizontal = currentViewLayout.findViewById(R.id.view_horizontal) ;
    }

    private void initListener(){

    }


    /**
     * 初始化数据，关键的是要计算出弹出窗口的高度
     */
    private void initDatas() {
        //去掉空格后的状态 ： "" 或 有值
        String location = mDynamicsInfo.location ; //地址
        String staytime = mDynamicsInfo.staytime ; //停留时间
        // Removing every space turns a content of only spaces into "", which becomes null below
        // and counts as no text; the stripped string is also what gets displayed and measured.
        String content = mDynamicsInfo.content.replace(" ", "") ; //文本内容

        if ("".equals(content)){
            content = null ;
        }

        // With a thumbnail the text row stays hidden in every sub-branch, so the height depends
        // only on which of location and stay time are present: 168dp with stay time, 146dp with
        // location only, 118dp with neither.
        if (mDynamicsInfo.thumbUrl != null){
            //有图片

            int thumw = DensityUtils.dp2px(mContext, 155);
            int thumh = DensityUtils.dp2px(mContext, 75);
            // The request carries resize options of the same 155 by 75 dp values, and 155dp
            // matches the window width set in initPopWindow, so Fresco can downsample the picture
            // to about the card's size.
            ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(mDynamicsInfo.thumbUrl))
                    .setResizeOptions(new ResizeOptions(thumw, thumh))
                    .build();
            PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request).build();
            img_positionScene.setController(controller);

            displayImageOrContent(true , false , null) ;//显示位置
            // Whenever stay time is present, the location row is shown only if location is
            // non-empty, but the 168dp height is used either way.
            if (!TextUtils.isEmpty(staytime)){ //停留时间有值（地址可为空，其行仍占高度）
                mheight = DensityUtils.dp2px(mContext ,168) ;
                displayLocationStayTime(!TextUtils.isEmpty(location) , location , true , staytime);

            }else if (!TextUtils.isEmpty(location) && TextUtils.isEmpty(staytime)){ //只有地址 ,没有停留时间

                mheight = DensityUtils.dp2px(mContext ,146) ;
                displayLocationStayTime(true , location , false , null);

            }else if (TextUtils.isEmpty(location) && TextUtils.isEmpty(staytime)){ //没有地址 ，也没有停留时间

                mheight = DensityUtils.dp2px(mContext ,118) ;
                displayLocationStayTime(false , null ,false , null);
            }

        } else if(content == null &&!TextUtils.isEmpty(staytime) && mDynamicsInfo.thumbUrl == null ) { //没有图片，内容为空，停留时间有值

            mheight = DensityUtils.dp2px(mContext ,86);
            displayImageOrContent(false , false , null) ; //不显示内容和图片
            displayLocationStayTime(!TextUtils.isEmpty(location) , location , true , staytime);

        } else if (content == null && TextUtils.isEmpty(staytime) && !TextUtils.isEmpty(location) && mDynamicsInfo.thumbUrl == null){
            //没有图片 ， 只有地址 ，没有文本内容 ，没有停留时间
            mheight = DensityUtils.dp2px(mContext ,62) ;
            displayImageOrContent(false , false , null) ; //不显示内容和图片
            displayLocationStayTime(true , location  ,false , null);

        } else if(content != null && !TextUtils.isEmpty(staytime) && mDynamicsInfo.thumbUrl == null ){
            //显示文本，停留时间（有地址时也显示地址）

            displayImageOrContent(false , true , content) ;  //只显示内容，不显示图片
            displayLocationStayTime(!TextUtils.isEmpty(location) , location , true , staytime);
            //计算行数
            int countLine = calculateLineCount(tv_dynamicsContent.getPaint() , content);
            // Text branches add the line height times a line count capped at 4 to a base: 102dp
            // with stay time, 76dp with location only, 50dp with neither. Example: with three
            // lines of 40px each, 120px is added to the 102dp base.
            mheight = DensityUtils.dp2px(mContext , 102) + tv_dynamicsContent.getLineHeight() * countLine ;

        }else if(content != null && TextUtils.isEmpty(staytime) && !TextUtils.isEmpty(location) && mDynamicsInfo.thumbUrl == null){
            //显示文本，只有地址，无停留时间
            displayImageOrContent(false , true , content); //只显示内容
            displayLocationStayTime(true , location , false , null) ; //只显示地址
            int countLine = calculateLineCount(tv_dynamicsContent.getPaint() , content) ;
            mheight = DensityUtils.dp2px(mContext , 76) + tv_dynamicsContent.getLineHeight() * countLine ;

        }else if(content != null && TextUtils.isEmpty(staytime) && TextUtils.isEmpty(location) && mDynamicsInfo.thumbUrl == null){
            //显示文本，无地址,无停留时间
            displayImageOrContent(false , true , content); //只显示内容
            displayLocationStayTime(false , null ,false , null);
            int countLine = calculateLineCount(tv_dynamicsContent.getPaint() , content);
            mheight = DensityUtils.dp2px(mContext , 50) + tv_dynamicsContent.getLineHeight() * countLine ;

        }else{
            //没有图片，没有文本，没有地址，也没有停留时间：只显示姓名和时间
            mheight = DensityUtils.dp2px(mContext , 36) ;
            displayImageOrContent(false , false , null) ;
            displayLocationStayTime(false , null ,false , null);
        }
        tv_name.setText(mDynamicsInfo.nickname);
        tv_time.setText(DateUtil.getFormatTime(Long.valueOf(mDynamicsInfo.posttime)));

        // Runs last so that mheight has already been set by one of the branches above.
        initPopWindow() ;
    }

    /**
     * 是否显示地址和停留时间部分
     * @param isVisibleLocation
     * @param location
     * @param isVisibleTime
     * @param stayTime
     */
    private void displayLocationStayTime(boolean isVisibleLocation , String location ,
                                         boolean isVisibleTime , String stayTime){
        // Each call sets both rows explicitly, so the result does not depend on earlier
        // visibility; hidden rows use GONE so they take no space, in line with the fixed heights
        // computed in initDatas.
        if (isVisibleLocation){
            img_locationIcon.setVisibility(View.VISIBLE);
            tv_location.setVisibility(View.VISIBLE);
            tv_location.setText(location);
        }else{
            img_locationIcon.setVisibility(View.GONE);
            tv_location.setVisibility(View.GONE);
        }

        if (isVisibleTime){
            img_timeIcon.setVisibility(View.VISIBLE);
            tv_stayTime.setVisibility(View.VISIBLE);
            tv_stayTime.setText(stayTime);
        }else{
            img_timeIcon.setVisibility(View.GONE);
            tv_stayTime.setVisibility(View.GONE);
        }
    }

    /**
     * 是否显示图片，文本
     * @param isVisibleImage
     * @param isVisibleContent
     * @param content
     */
    private void displayImageOrContent(boolean isVisibleImage , boolean isVisibleContent , String content){
        if (isVisibleImage){
            img_positionScene.setVisibility(View.VISIBLE);
            view_horizontal.setVisibility(View.VISIBLE);
        }else{
            img_positionScene.setVisibility(View.GONE);
        }

        if (isVisibleContent){
            tv_dynamicsContent.setVisibility(View.VISIBLE);
            tv_dynamicsContent.setText(content);
        }else{
            tv_dynamicsContent.setVisibility(View.GONE);
        }

        // The separator is shown whenever the image or the text is shown and hidden otherwise;
        // this final check overrides the VISIBLE set in the image branch.
        if (!isVisibleImage && !isVisibleContent)
            view_horizontal.setVisibility(View.GONE);
        else
            view_horizontal.setVisibility(View.VISIBLE);
    }

    /**
     * 获取文字的长度
     * @param paint
     * @param str
     * @return
     */
    private int getTextWidth(Paint paint, String str) {
        // Rounds each character's width up before summing, so the total can exceed the measured
        // string width; e.g. two characters of 10.2px give 11 + 11 = 22. Null or empty input gives
        // 0.
        int iRet = 0;
        if (str != null && str.length() > 0) {
            int len = str.length();
            float[] widths = new float[len];
            paint.getTextWidths(str, widths);
            for (int j = 0; j < len; j++) {
                iRet += (int) Math.ceil(widths[j]);
            }
        }
        return iRet;
    }

    /**
     * 计算动态文本的总行数
     */
    private int calculateLineCount(Paint paint ,String text){
        int lineCount ;
        if ( text== null){
            lineCount = 1 ;
        }else{
            // The line count is the total text width divided by a 130dp line width, rounded up,
            // then kept within 1 to 4. Example: if 130dp is 260px, 600px of text gives ceil(2.31)
            // = 3 lines and 1200px gives 5, clamped to 4; a zero width gives 0, raised to 1.
            int linewidth = DensityUtils.dp2px(mContext, 130);

            lineCount = (int) Math.ceil((double) getTextWidth(paint,text) / (double) linewidth);
            //行数为0时，默认为1行，最多4行
            if(lineCount==0)
                lineCount =1;
            if (lineCount>4)
                lineCount = 4 ;
        }

        return lineCount ;
    }

    /**
     * 初始化弹出窗口
     */
    private void initPopWindow(){
        popWin = new PopupWindow(mContext) ;
        popWin.setContentView(currentViewLayout);
        // The height comes from initDatas; the width is a fixed 155dp, which popPoint divides by 5
        // or 2 to place the card around the touched point.
        popWin.setHeight(mheight);
        popWin.setWidth(DensityUtils.dp2px(mContext , 155));
        // Focusable with outside touches enabled, so the card can be dismissed by tapping
        // elsewhere on the map.
        popWin.setFocusable(true);
        popWin.setOutsideTouchable(true);
        popWin.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

            }
        });
    }

    /**
     * 在地图上显示弹出窗口
     * @param v
     * @param p
     */
    public void showMapPopWin(View v , Point p){
        // popPoint edits and returns the same Point object, so the caller's p holds the window
        // origin afterwards; it must run before showAtLocation because it also sets the
        // background.
        Point point = popPoint(p) ;

        // With Gravity.NO_GRAVITY, x and y are used as the window's top-left corner.
        popWin.showAtLocation(v, Gravity.NO_GRAVITY, point.x, point.y);
    }

    public Boolean isShow(){
        return popWin.isShowing();
    }

    /**
     * 根据弹框与屏幕的关系，设置弹框弹出方向
     * @param p
     * @return
     */
    private Point popPoint(Point p){
        Boolean isLeft = false ;
        Boolean isRight = false  ;
        Boolean isTop = false ;
        Boolean isCenter = false ;

        //屏幕左右边界范围
        int leftX = DensityUtils.dp2px(mContext , 60) ;
        // A point closer to the top than 90dp plus the window height has no room above it, so the
        // card is placed below; e.g. a 168dp card goes below any point less than 258dp from the
        // top.
        int topY = DensityUtils.dp2px(mContext , 90) + popWin.getHeight();
        int rightX = screenW - DensityUtils.dp2px(mContext , 60) ;

        // Near the left edge (within 60dp) the origin moves left by a fifth of the width plus 2dp,
        // so the point sits about a fifth in from the card's left side; near the right edge it
        // moves left by four fifths minus 2dp; otherwise the point is centred. With a 310px width
        // the shifts are 62px, 248px and 155px, each plus the small dp adjustment.
        if (p.x < leftX){ //考虑左边
            isLeft = true ;
            p.x -= popWin.getWidth()/5 + DensityUtils.dp2px(mContext , 2) ;
            if (p.y < topY){ //靠左上边界
                isTop = true ;
                // Below the point the card moves down an eighth of its height; in the else
                // branches it sits above, its bottom 26dp over the point.
                p.y += popWin.getHeight() / 8  ;
            }else{ //靠左下边界
                p.y -= popWin.getHeight() + DensityUtils.dp2px(mContext , 26) ;
            }
        } else if (p.x > rightX){ //考虑右边
            isRight = true ;
            p.x -= popWin.getWidth()- popWin.getWidth()/5 - DensityUtils.dp2px(mContext , 2) ;
            if (p.y < topY){ //靠右上边界
                isTop = true ;
                p.y += popWin.getHeight() / 8  ;
            }else{  //靠右下边界
                isTop = false ;
                p.y -= popWin.getHeight() + DensityUtils.dp2px(mContext , 26) ;
            }
        }else{ //正中部
            isCenter = true ;
            p.x -= popWin.getWidth() / 2 + DensityUtils.dp2px(mContext,1) ;
            if (p.y < topY){ //靠顶部，往下对齐
                isTop = true ;
                p.y += popWin.getHeight() / 8 ;
            }else { //其他居中不靠边界
                isTop = false ;
                p.y -= popWin.getHeight() + DensityUtils.dp2px(mContext , 26) ;
            }
        }

        // Exactly one of isLeft, isRight and isCenter is true here, so setBg always assigns a
        // background.
        setBg(isLeft , isRight , isTop , isCenter) ;
        return p ;
    }

    /**
     * 设置弹出窗口的背景
     * @param isLeft
     * @param isRight
     * @param isTop
     * @param isCenter
     */
    private void setBg(Boolean isLeft , Boolean isRight , Boolean isTop , Boolean isCenter){
        // The background matches the branch chosen in popPoint; top-placed variants also push
        // topLayout down with a 15dp top margin. Left and right drawables are loaded on each call,
        // while the centre ones come from initDrawble.
        Drawable drawable = null ;
        if (isLeft){
            if (isTop){
                drawable = mContext.getResources().getDrawable(R.drawable.bg_map_pop_left_top) ;
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) topLayout.getLayoutParams() ;
                lp.topMargin = DensityUtils.dp2px(mContext , 15) ;
            }else{
                drawable = mContext.getResources().getDrawable(R.drawable.bg_map_pop_left) ;
            }
            popWin.setBackgroundDrawable(drawable);
        } else if (isRight){
            if (isTop){
                drawable = mContext.getResources().getDrawable(R.drawable.bg_map_pop_right_top) ;
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) topLayout.getLayoutParams() ;
                lp.topMargin = DensityUtils.dp2px(mContext , 15) ;
            }else{
                drawable = mContext.getResources().getDrawable(R.drawable.bg_map_pop_right) ;
            }
            popWin.setBackgroundDrawable(drawable);
        } else if (isCenter){
            if (isTop){
                drawable = topDrawble ;
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) topLayout.getLayoutParams() ;
                lp.topMargin = DensityUtils.dp2px(mContext , 15) ;
            }else{
                drawable = bottomDrawble ;
            }
            popWin.setBackgroundDrawable(drawable);
        }
    }


}
