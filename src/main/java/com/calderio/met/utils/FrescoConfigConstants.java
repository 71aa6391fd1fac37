/*
 * Holds the Fresco setup: a lazily built ImagePipelineConfig with one memory cache and two disk
 * caches, plus helpers that build the hierarchy, request and controller for a SimpleDraweeView.
 * getImagePipelineConfig runs init first, which loads the placeholder and error drawables into
 * static fields. getGenericDraweeHierarchy reads those fields, so a hierarchy built before init
 * has run gets null images. The pipeline config is created on the first call, and the same object
 * is returned after that.
 */
package com.calderio.met.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;

import com.calderio.met.R;
import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.common.internal.Supplier;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.cache.MemoryCacheParams;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

/**
 * ============================================================
 * 描 述： Fresco 图片缓存工具类
 * ============================================================
 **/
public class FrescoConfigConstants {
    /**
     * A quarter of the maximum heap goes to the bitmap memory cache; for example, a 256 MB limit
     * gives 64 MB.
     */
    private static final int MAX_HEAP_SIZE = (int) Runtime.getRuntime().maxMemory();
    public static final int MAX_MEMORY_CACHE_SIZE = MAX_HEAP_SIZE / 4;
    public static Drawable sPlaceholderDrawable;
    public static Drawable sErrorDrawable;
    private static ImagePipelineConfig sImagePipelineConfig;

    public static ImagePipelineConfig getImagePipelineConfig(final Context context) {
        init();
        if (sImagePipelineConfig == null) {
            sImagePipelineConfig = configureCaches(context);
        }
        return sImagePipelineConfig;
    }
    private static ImagePipelineConfig configureCaches(final Context context) {
        // Both byte limits equal the quarter-heap value, while the count limits and the
        // single-image limit are Integer.MAX_VALUE, so total bytes is the only limit that binds.
        MemoryCacheParams bitmapCacheParams = new MemoryCacheParams(
                // 内存缓存中总图片的最大大小,以字节为单位。
                MAX_MEMORY_CACHE_SIZE,
                // 内存缓存中图片的最大数量。
                Integer.MAX_VALUE,
                // 内存缓存中准备清除但尚未删除的总图片的最大大小,以字节为单位。
                MAX_MEMORY_CACHE_SIZE,
                // 内存缓存中准备清除的总图片的最大数量。
                Integer.MAX_VALUE,
                // 内存缓存中单个图片的最大大小。
                Integer.MAX_VALUE);
        // The supplier returns the same params object on every call, so the limits stay fixed at
        // runtime.
        Supplier<MemoryCacheParams> memoryCacheParamsSupplier = new Supplier<MemoryCacheParams>() {
            @Override
            public MemoryCacheParams get() {
                return bitmapCacheParams;
            }
        };

        //小图片磁盘
        DiskCacheConfig diskSmallCacheConfig = DiskCacheConfig.newBuilder(context)
                .setBaseDirectoryPath(context.getApplicationContext().getCacheDir())
                .setBaseDirectoryName("met_cache")
                .setMaxCacheSize(104857600L)
                .setMaxCacheSizeOnLowDiskSpace(41943040L)//低硬盘空间状态下使用的最大缓存大小
                .setMaxCacheSizeOnVeryLowDiskSpace(20971520L).build();//异常低硬盘空间状态下使用的最大缓存大小

        //大图片磁盘
        DiskCacheConfig diskCacheConfig = DiskCacheConfig.newBuilder(context)
                .setBaseDirectoryPath(Environment.getExternalStorageDirectory().getAbsoluteFile())
                .setBaseDirectoryName("met_cache")
                .setMaxCacheSize(104857600L)
                .setMaxCacheSizeOnLowDiskSpace(62914560L)
                .setMaxCacheSizeOnVeryLowDiskSpace(20971520L).build();

        //图片管线配置
        ImagePipelineConfig.Builder configBuilder = ImagePipelineConfig.newBuilder(context)
                // 设置内存缓存的大小
                .setBitmapMemoryCacheParamsSupplier(memoryCacheParamsSupplier)
                //大图片磁盘缓存
                .setMainDiskCacheConfig(diskCacheConfig)
                //小图片磁盘缓存
                .setSmallImageDiskCacheConfig(diskSmallCacheConfig);

        // Small images are cached in a met_cache folder under the app's cache directory, with
        // limits of 100 MB normally, 40 MB on low disk and 20 MB on very low disk. The main cache
        // uses a met_cache folder at the external storage root, with limits of 100, 60 and 20 MB.
        return configBuilder.build();
    }


    public static GenericDraweeHierarchy getGenericDraweeHierarchy (final Context context){
        return new GenericDraweeHierarchyBuilder(context.getResources())
                .setFailureImage(sErrorDrawable)
                .setPlaceholderImage(sPlaceholderDrawable)

                .build();
    }
    /**
     * The resize target is the view's layout-param width and height, so the view must have layout
     * params before this call. FULL_FETCH lets the request go all the way to the network.
     */
    public static ImageRequest getImageRequest (SimpleDraweeView view,String uri){
        return ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(uri))
                //最低请求等级
                .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                .setResizeOptions(new ResizeOptions(view.getLayoutParams().width, view.getLayoutParams().height))
                .build();
    }
    /**
     * Passing the view's current controller lets Fresco reuse it. Animations start on their own,
     * and a failed load can be retried by tapping.
     */
    public static DraweeController getDraweeController (ImageRequest imageRequest,SimpleDraweeView view){
        return Fresco.newDraweeControllerBuilder()
                .setAutoPlayAnimations(true)
                .setImageRequest(imageRequest)
                //覆盖旧得到controller
                .setOldController(view.getController())
                .setTapToRetryEnabled(true)
                .build();
    }
    /**
     * Each drawable is loaded only while its field is null, so repeated calls keep the first
     * instances.
     */
    public static void init(){
        if (sPlaceholderDrawable == null) {
            sPlaceholderDrawable = UIUtils.getDrawable(R.mipmap.bg_defualt_dynamic);
        }
        if (sErrorDrawable == null) {
            sErrorDrawable = UIUtils.getDrawable(R.mipmap.img_test);
        }
    }


}
