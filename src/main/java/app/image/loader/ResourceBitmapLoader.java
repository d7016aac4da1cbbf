/*
 * Decodes bitmaps from Android resources for requests that carry a resource id or an
 * android.resource URI. It resolves the Resources and id through ResourceUtils and reports the
 * result as loaded from disk.
 */
package app.image.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileNotFoundException;

/**
 * A {@link BitmapRequestHandler} for loading images from resources.
 */
class ResourceBitmapLoader extends BitmapRequestHandler {
    private final Context context;

    ResourceBitmapLoader(Context context) {
        this.context = context;
    }

    @Override
    public boolean canHandle(Request data) {
        // A nonzero id alone is enough; only without one is the URI scheme consulted.
        if (data.resourceId != 0) {
            return true;
        }

        return ContentResolver.SCHEME_ANDROID_RESOURCE.equals(data.uri.getScheme());
    }

    @Override
    public Result load(Request request, int networkPolicy) throws FileNotFoundException {
        Resources res = ResourceUtils.getResources(context, request);
        int resId = ResourceUtils.getResourceId(res, request);
        return new Result(decodeResource(res, resId, request), ImageLoader.LoadedFrom.DISK);
    }

    private static Bitmap decodeResource(Resources resources, int resourceId, Request requestData) {
        BitmapFactory.Options options = createBitmapOptions(requestData);
        // When sampling is needed, a first decode lets calculateInSampleSize read the image size
        // recorded in the options and set a factor for the target width and height before the real
        // decode.
        if (requiresInSampleSize(options)) {
            BitmapFactory.decodeResource(resources, resourceId, options);
            calculateInSampleSize(requestData.targetWidth, requestData.targetHeight, options, requestData);
        }
        return BitmapFactory.decodeResource(resources, resourceId, options);
    }
}
