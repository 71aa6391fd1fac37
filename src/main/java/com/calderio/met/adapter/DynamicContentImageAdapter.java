/*
 * Binds image models into grid cells of a content feed, loading each thumbnail through Fresco
 * helpers, or a fixed resource image when a model has no thumbnail URL.
 */
package com.calderio.met.adapter;

import android.content.Context;
import android.net.Uri;

import com.calderio.met.R;
import com.calderio.met.base.CommonBaseAdater;
import com.calderio.met.base.CommonBaseViewHolder;
import com.calderio.met.model.ImageModel;
import com.calderio.met.utils.FrescoConfigConstants;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;

import java.util.List;

public class DynamicContentImageAdapter extends CommonBaseAdater<ImageModel> {

	public DynamicContentImageAdapter(Context context,	List<ImageModel> datas) {
		super(context, datas);
		setResource(R.layout.gridview_item_dynamics);
	}

	@Override
	public void convert(CommonBaseViewHolder holder, ImageModel imageModel) {
	    // This fixed resource URI is shown only when the model has no thumbnail.
	    Uri uri = Uri.parse("res:///2130903078");
	    SimpleDraweeView mDraweeView = holder.getView(R.id.img_content_dynamic);
        // With a thumbnail, a new hierarchy, request and controller are built for every bind. The
        // controller is built with the view, so a recycled cell switches to the current model's
        // image.
        if (imageModel.thumbUrl != null) {
            GenericDraweeHierarchy gdh = FrescoConfigConstants.getGenericDraweeHierarchy(mContext);
            mDraweeView.setHierarchy(gdh);
            ImageRequest imageRequest = FrescoConfigConstants.getImageRequest(mDraweeView, imageModel.thumbUrl);
            DraweeController draweeController = FrescoConfigConstants.getDraweeController(imageRequest, mDraweeView);
            mDraweeView.setController(draweeController);
        } else {
            mDraweeView.setImageURI(uri);
        }
	}
}
