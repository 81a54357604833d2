/*
 * Loads bitmaps for ImageViews off the main thread, one AsyncTask per request. A request can name
 * a file path, a scaled file thumbnail, a MediaStore micro thumbnail, or an app image name, with a
 * network download as the fallback. loadBitmap tags the view with an AsyncDrawable that points
 * weakly back to its task. A later request for the same view finds that task through
 * getBitmapWorkerTask and either skips the new load (same ref) or cancels the old task (different
 * ref). A finished task delivers only if the view still holds its drawable: it caches the bitmap
 * under its ref and passes it to the PhotoLoadListener, because the task never sets the image
 * itself.
 */
package com.meltaren.canall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.meltaren.canall.net.NetworkConnection;

import java.lang.ref.WeakReference;

public class PhotoLoader {
    /**
     * These select the branch in doInBackground; any other value falls through default into the
     * resource-then-download branch.
     */
    public static final int IMG_TYPE_FILE = 0;
    public static final int IMG_TYPE_FILE_THUMB = 1;
    public static final int IMG_TYPE_MEDIASTORE = 2;
    public static final int IMG_TYPE_RESOURCE = 3;

    public Context mContext;

    public interface PhotoLoadListener {
        public void PhotoLoadDone(ImageView imageView, Bitmap bitmap);
    }

    public PhotoLoader(Context context) {
        mContext = context;
    }

    /**
     * A placeholder drawable whose only job is to link a view to its pending task. The link is
     * weak, so the placeholder does not keep a finished task alive, and getBitmapWorkerTask then
     * yields null.
     */
    static public class AsyncDrawable extends BitmapDrawable {
        public final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(BitmapWorkerTask bitmapWorkerTask) {
            bitmapWorkerTaskReference =
                    new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Weak, so a queued task does not keep a discarded view alive; if the view has gone, the
         * result is dropped.
         */
        public final WeakReference<ImageView> mImageViewReference;
        public int mImageType;
        public PhotoLoadListener mListener;
        public String mRef;
        /**
         * Used only by IMG_TYPE_FILE_THUMB; the other load methods pass 0 by 0.
         */
        public int mThumbWidth;
        public int mThumbHeight;

        public BitmapWorkerTask(ImageView imageView, int type) {
            mImageViewReference = new WeakReference<ImageView>(imageView);
            mImageType = type;
        }

        @Override
        public Bitmap doInBackground(String... ref) {
            // Only the first argument is used. loadBitmap already set mRef to it before execute, so
            // cancelPotentialWork can compare a queued task's ref too.
            mRef = ref[0];
            Bitmap bitmap = null;

            switch (mImageType) {
                case IMG_TYPE_FILE:
                    bitmap = BitmapFactory.decodeFile(mRef, MobileApp.m_BitmapOptions);
                    break;
                case IMG_TYPE_FILE_THUMB:
                    Bitmap image = BitmapFactory.decodeFile(mRef, MobileApp.m_BitmapOptions);
                    // OPTIONS_RECYCLE_INPUT recycles the full-size decode once it is scaled, so
                    // only the thumbnail stays in memory.
                    bitmap = ThumbnailUtils.extractThumbnail(image, mThumbWidth, mThumbHeight,
                            ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                    break;
                case IMG_TYPE_MEDIASTORE:
                    try {
                        // The ref is the id that loadMediaStore turned into a string. A bad number
                        // or a provider error ends as null, and nothing is delivered.
                        int id = Integer.parseInt(ref[0]);
                        bitmap = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(),
                                id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                        bitmap = null;
                    }
                    break;
                case IMG_TYPE_RESOURCE:
                default:
                    // A named image the app already holds wins; only when that lookup returns null
                    // is the ref treated as a download location.
                    bitmap = MobileApp.pApp.getImageByName(mRef);
                    if (bitmap != null)
                        break;

                    NetworkConnection networkConnection = new NetworkConnection();
                    bitmap = networkConnection.downloadBitmap(mRef);
                    networkConnection.done();
                    break;
            }

            return bitmap;
        }

        @Override
        public void onPostExecute(Bitmap result) {
            // A task cancelled by a newer request for the same view discards its result, so a
            // superseded load never reaches the cache or the listener.
            if (isCancelled()) {
                result = null;
            }

            if (mImageViewReference != null && result != null) {
                final ImageView imageView = mImageViewReference.get();
                final BitmapWorkerTask bitmapWorkerTask =
                        getBitmapWorkerTask(imageView);
                // The view's current drawable must still point to this task. If a newer load
                // replaced it, this result is neither cached nor delivered.
                if (this == bitmapWorkerTask && imageView != null) {
                    imageView.clearAnimation();
                    MobileApp.pApp.addImageToCache(mRef, result);
                    if (mListener != null)
                        mListener.PhotoLoadDone(imageView, result);
                }
            }
        }

        public void setPhotoLoadListener(PhotoLoadListener listener) {
            mListener = listener;
        }

        public void setThumbnailSize(int width, int height) {
            mThumbWidth = width;
            mThumbHeight = height;
        }
    }

    /**
     * Returns null for a null view, a view showing any other drawable, or a task that has already
     * been collected.
     */
    public static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * Returns true when the caller should start a new load. Example: a view pending "a.jpg" asked
     * for "b.jpg" cancels that task and returns true, while a second request for "a.jpg" returns
     * false. data must be non-null, because compareTo is called on it whenever a task exists.
     */
    public static boolean cancelPotentialWork(String data, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final String bitmapData = bitmapWorkerTask.mRef;
            if (bitmapData == null || data.compareTo(bitmapData) == 0) {
                // The same work is already queued or in progress, or the task has no ref.
                return false;
            } else {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled.
        return true;
    }

    private void loadBitmap(ImageView imageView, String ref, int type, int width, int height, PhotoLoadListener listener) {
        if (cancelPotentialWork(ref, imageView)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(imageView, type);
            task.setPhotoLoadListener(listener);
            task.setThumbnailSize(width, height);
            final AsyncDrawable asyncDrawable = new AsyncDrawable(task);
            // The placeholder goes on before execute, so a second call for this view, even before
            // the task starts, already sees the pending task. It also clears the view's previous
            // image until the listener shows the result.
            imageView.setImageDrawable(asyncDrawable);
            task.mRef = ref;
            task.execute(ref);
        }
    }

    public void loadFile(ImageView imageView, String ref, PhotoLoadListener listener) {
        loadBitmap(imageView, ref, IMG_TYPE_FILE, 0, 0, listener);
    }

    public void loadFileThumbnail(ImageView imageView, String ref, int width, int height, PhotoLoadListener listener) {
        loadBitmap(imageView, ref, IMG_TYPE_FILE_THUMB, width, height, listener);
    }

    public void loadMediaStore(ImageView imageView, int id, PhotoLoadListener listener) {
        // The id travels as a string so the same ref comparison works for every type;
        // doInBackground parses it back.
        loadBitmap(imageView, String.valueOf(id), IMG_TYPE_MEDIASTORE, 0, 0, listener);
    }

    public void loadImageResource(ImageView imageView, String ref, PhotoLoadListener listener) {
        loadBitmap(imageView, ref, IMG_TYPE_RESOURCE, 0, 0, listener);
    }
}
