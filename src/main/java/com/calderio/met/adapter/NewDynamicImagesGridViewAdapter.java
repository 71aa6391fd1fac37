/*
 * Backs the image picker grid of a new post. It shows one cell per chosen file path, and while the
 * count is not 9 it adds a trailing "add" cell. getView does all the binding: it decodes each
 * local file resized to 90dp square through Fresco and tags cells so that click handling can tell
 * an image cell from the add cell.
 */
package com.calderio.met.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.calderio.met.R;
import com.calderio.met.base.CommonBaseAdater;
import com.calderio.met.base.CommonBaseViewHolder;
import com.calderio.met.utils.DensityUtils;
import com.calderio.met.utils.LogUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.DraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.util.List;

public class NewDynamicImagesGridViewAdapter extends CommonBaseAdater<String> {
    public NewDynamicImagesGridViewAdapter(Context context, List<String> datas) {
        super(context, datas);
    }

    @Override
    public int getCount() {
        // Adds the extra add cell unless exactly 9 paths are present. With 3 paths there are 4
        // cells and position 3 is the add cell. With 9 paths there are 9 cells and no add cell.
        return mDatas.size() != 9 ? mDatas.size()+1 : mDatas.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommonBaseViewHolder holder = CommonBaseViewHolder.getViewHolder(mContext,
                convertView,
                position, R.layout.gridview_new_dynamic_image, parent);
        DraweeView img_of_dynamic  = holder.getView(R.id.img_of_dynamic);
        // The last position is the add cell only while the count is not 9, matching getCount.
        if(holder.getmPosition() == mDatas.size() && mDatas.size() != 9) {
            Uri addUri = Uri.parse("res:///2130903078");
            img_of_dynamic.setImageURI(addUri);
            img_of_dynamic.setTag("ADD_BUTTON_TAG");
        } else {
            String path = mDatas.get(position);
            try {
                Uri uri = Uri.fromFile(new File(path));
                int width = DensityUtils.dp2px(mContext, 90);
                int height = DensityUtils.dp2px(mContext, 90);
                // Resizing to the 90dp cell size keeps the decoded bitmaps small instead of
                // loading full-size photos.
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                        .setResizeOptions(new ResizeOptions(width, height)).build();
                PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                        .setOldController(img_of_dynamic.getController())
                        .setImageRequest(request)
                        .build();
                img_of_dynamic.setController(controller);
                img_of_dynamic.setTag("COMMAND_IMAGE_TAG");
            } catch (Exception e) {
                LogUtils.e("path-->" +path+ " Exception-->" + e.getMessage());
            }
        }
        return holder.getmConvertView();
    }

    /**
     * Left empty because getView is overridden and does not call it.
     */
    @Override
    public void convert(CommonBaseViewHolder holder, String s) {

    }
}
