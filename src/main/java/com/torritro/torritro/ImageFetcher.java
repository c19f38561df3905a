/*
 * Loads remote images into FetcherImageView instances from a saved file, from an in-memory LRU
 * cache, or by downloading on a background AsyncTask. getImage picks the source. Each view's
 * drawable is an AsyncBitmap that records either the URL it shows or a weak link to the downloader
 * filling it, so a later request for the same view can be skipped as a duplicate or can redirect
 * ("hijack") the running download. A finished download is written to disk or put in the memory
 * cache, then set into the view, scaled to the requested size or the view's size. One shared
 * instance from getInstance holds the cache, the Context and the socket factory.
 */
package com.torritro.torritro;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.torritro.torritro.views.FetcherImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class ImageFetcher {
    private static final boolean C_VERBOSE = false;
    private static final String C_TAG = "Cache";

    private static final boolean IF_VERBOSE = false;
    private static final String IF_TAG = "ImageFetcher";
    /**
     * LruCache with its default sizeOf counts each entry as 1, so the memory cache holds at most
     * 46 bitmaps whatever their byte size.
     */
    private static final int MAXENTRIES = 46;
    private Context context;
    private SSLSocketFactory socket;
    private LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(MAXENTRIES);
    /**
     * Created once by getInstance; the Context from the first call is kept, and contexts passed in
     * later calls are ignored.
     */
    private static ImageFetcher instance = null;

    /**
     * A failure in makeSocket is only printed and leaves socket null.
     */
    private ImageFetcher(Context c) {
        this.context = c;
        try {
            makeSocket();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    synchronized public static ImageFetcher getInstance(Context c) {
        if(instance == null) {
            instance = new ImageFetcher(c);
        }
        return instance;
    }

    /**
     * Builds the factory that doInBackground attaches to each https connection.
     */
    private void makeSocket() throws Exception {
        // null trust managers: the platform's default certificate validation is used
        final SSLContext sslContext = SSLContext.getInstance( "SSL" );
        sslContext.init( null, null, new SecureRandom() );
        socket = sslContext.getSocketFactory();
    }

    /**
     * Set into a view to tag it. With a downloader it holds a weak link to the task filling the
     * view; without one it holds the URL of the bitmap shown. isAlreadySet and hijackIfNecessary
     * read these tags.
     */
    public static class AsyncBitmap extends BitmapDrawable {
        /**
         * Weak, so a finished downloader can be collected while its placeholder is still in the
         * view.
         */
        private final WeakReference<ImageAsyncDownloader> asyncDownloaderReference;
        public String url = "";

        public AsyncBitmap(final Resources res, final Bitmap bitmap, final ImageAsyncDownloader asyncDownloader, final String url) {
            super(res, bitmap);
            //at times we do not get a downloader, but we still want to be able to keep track of which bitmap is which
            if(asyncDownloader == null) {
                this.url = url;
                asyncDownloaderReference = null;
            } else {
                asyncDownloaderReference = new WeakReference<ImageAsyncDownloader>(asyncDownloader);
            }
        }


        /**
         * Returns null both when no downloader was given and when the referenced one has been
         * collected.
         */
        public ImageAsyncDownloader getBitmapAsyncDownloader() {
            return asyncDownloaderReference == null ? null : asyncDownloaderReference.get();
        }
    }

    // removes an image from RAM cache
    public void removeFromCache(RemoteImage ri) {
        if(hasImageInCache(ri.url)) memoryCache.remove(ri.url);
    }

    /**
     * LruCache.get also marks the entry as most recently used, so this check delays its eviction.
     */
    public boolean hasImageInCache(String k) {
        return memoryCache.get(k)!=null;
    }

    public boolean hasImageOnDisk(RemoteImage ri) {
        return new File(ri.getFullSavePath()).exists();
    }

    // flushes the cache
    public void killCache() {
        memoryCache.evictAll();
    }

    /**
     * Returns the File without checking that it exists; pair it with hasImageOnDisk.
     */
    public File getImageFromDisk(RemoteImage ri) {
        return new File(ri.getFullSavePath());
    }

    /**
     * Describes one request: URL, optional save folder, target sizes, scaling and crop options,
     * animation and listener. It is an inner class, so it is created through a fetcher instance,
     * e.g. fetcher.new RemoteImage(url).
     */
    public class RemoteImage {
        public String url;
        /**
         * The in sizes steer sampling while a download is decoded; the out sizes steer scaling
         * when setting from file or cache; 0 means unset.
         */
        private int inWidth = 0, inHeight = 0, outWidth = 0, outHeight = 0;
        private int placeHolderDrawable = 0;
        private String savePath = "", forcedExtension = "";
        private Animation setAnimation = null;
        private int maskMode = 0; //1 to use the provided animation
        /**
         * getPropAdjustedSize handles only 0 (use target as is) and 1 (keep the aspect ratio); any
         * other value gives a 0x0 size.
         */
        private int keepProportions = 1;
        /**
         * Fraction of each side that rescaleImage keeps, centred; 1.0 means no crop, e.g. 0.8
         * keeps the central 80%.
         */
        private float cropPercentage = 1.0f;
        private boolean upscale = false;
        private FetcherListener fListener = null;

        public RemoteImage(String u) {
            url = u;
            commonInit();
        }
        public RemoteImage(String u, String s) {
            url = u;
            savePath = s;
            commonInit();
        }

        /**
         * Fades from transparent to opaque over 600 ms; it plays only once setNeedsAnimation has
         * been called.
         */
        private void commonInit() {
            setAnimation = new AlphaAnimation(0,1);
            setAnimation.setDuration(600);
        }

        /**
         * Both sides must be nonzero for an in size to count.
         */
        public Point getInSize() {
            return inWidth != 0 && inHeight != 0 ? new Point(inWidth, inHeight) : null;
        }

        public void setInSize(int x, int y) {
            inWidth = x;
            inHeight = y;
        }

        /**
         * Unlike getInSize, one nonzero side is enough, e.g. setOutSize(200, 0) yields (200, 0).
         */
        public Point getOutSize() {
            return outWidth == 0 && outHeight == 0 ? null : new Point(outWidth, outHeight);
        }

        public void setOutSize(int x, int y) {
            outWidth = x;
            outHeight = y;
        }

        public void setOutSize(int x, int y, boolean up) {
            outWidth = x;
            outHeight = y;
            upscale = up;
        }

        public void setUpscaleable(boolean up) {
            upscale = up;
        }

        /**
         * An empty save path means the image goes to the memory cache only.
         */
        public boolean needsToSave() {
            return !savePath.equals("");
        }


        /**
         * The file name is url.hashCode() plus the extension, e.g. hash 12345 and "jpg" give
         * savePath/12345.jpg.
         */
        public String getFullSavePath() {
            return savePath + File.separator + url.hashCode() + "." + getExtension();
        }

        public String getMemoryPath() {
            return url.hashCode() + "." + getExtension();
        }

        public String getExtension() {
            // only the last path segment counts, without query or fragment
            String name = url.replaceFirst("[?#].*$", "");
            name = name.substring(name.lastIndexOf('/') + 1);
            return !forcedExtension.equals("") ? forcedExtension : (name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
        }

        public void setExtension(String s) {
            forcedExtension = s;
        }

        public String getSaveFolder() {
            return savePath;
        }

        /**
         * Placeholders set by the downloader are therefore AsyncBitmaps wrapping a null bitmap.
         */
        public Bitmap getPlaceHolderImage() {
            return null;
        }

        public void setPlaceHolderDrawable(int v) { placeHolderDrawable = v; };
        public int getPlaceHolderDrawable() { return 0; }

        public Animation getSetAnimation() {
            return setAnimation;
        }

        public void setNeedsAnimation() {
            maskMode = 1;
        }

        public boolean needsAnimation() {
            return maskMode == 1;
        }

        /**
         * Sets mode 1, which is also the default.
         */
        public void setKeepProportionsSmallest() {
            keepProportions = 1;
        }

        public int getKeepProportions() {
            return keepProportions;
        }
        public boolean canUpscale() {
            return upscale;
        }

        public void setFetcherListener(FetcherListener fl) {
            fListener = fl;
        }

        public void setInCrop(float p) { cropPercentage = p; }
    }


    /**
     * An empty URL is ignored. With a save path, the saved file is used if present, otherwise a
     * download runs; the memory cache is consulted only when there is no save path. It sets
     * drawables and starts an AsyncTask, so it is meant for the UI thread.
     */
    public void getImage(RemoteImage ri, final FetcherImageView piv) {
        if(ri.url.equals("")) {
            return;
        }

        //already set, so just skip
        if(isAlreadySet(ri.url,piv)) {
            return;
        }

        if(ri.needsToSave()) {
            if((new File(ri.getFullSavePath())).exists()) {
                setImageIntoViewFromFile(ri,piv);
            } else {
                hijackIfNecessary(ri,piv);
            }
        } else {
            if(hasImageInCache(ri.url)) {
                setImageIntoViewFromCache(ri,piv);
            } else {
                hijackIfNecessary(ri,piv);
            }
        }
    }

    /**
     * True when the view already shows url, or has a live downloader for url that was not
     * redirected, or a live downloader redirected to url.
     */
    private boolean isAlreadySet(String url, FetcherImageView piv) {
        if(!(piv.getImageDrawable() instanceof AsyncBitmap)) return false;
        if(((AsyncBitmap)piv.getImageDrawable()).url.equals(url)) return true;
        if(((AsyncBitmap)piv.getImageDrawable()).getBitmapAsyncDownloader()!=null && ((AsyncBitmap)piv.getImageDrawable()).getBitmapAsyncDownloader().isHijackable()) {
            //term1: the image is exactly the same but was not later hijacked
            if(((AsyncBitmap)piv.getImageDrawable()).getBitmapAsyncDownloader().mainImage.url.equals(url) && !((AsyncBitmap)piv.getImageDrawable()).getBitmapAsyncDownloader().isHijacked()) return true;
            //term2: the download was hijacked by this same image
            if(((AsyncBitmap)piv.getImageDrawable()).getBitmapAsyncDownloader().isHijacked() && ((AsyncBitmap)piv.getImageDrawable()).getBitmapAsyncDownloader().hijackImage.url.equals(url)) return true;
        }
        return false;
    }

    /**
     * A live downloader for another URL is redirected to ri instead of a second task being
     * started; the switch happens when it finishes or is cancelled. A live downloader for ri's own
     * URL that had been redirected gets its redirect undone. Otherwise a new download starts
     * unless the view already shows ri.url.
     */
    private void hijackIfNecessary(RemoteImage ri, FetcherImageView piv) {
        if((piv.getImageDrawable() instanceof AsyncBitmap) && ((AsyncBitmap)piv.getImageDrawable()).getBitmapAsyncDownloader()!=null && ((AsyncBitmap)piv.getImageDrawable()).getBitmapAsyncDownloader().mainImage.url!=null && ((AsyncBitmap)piv.getImageDrawable()).getBitmapAsyncDownloader().isHijackable()) {
            if(!((AsyncBitmap)piv.getImageDrawable()).getBitmapAsyncDownloader().mainImage.url.equals(ri.url)) {
                ((AsyncBitmap)piv.getImageDrawable()).getBitmapAsyncDownloader().hijack(ri);
            } else if(((AsyncBitmap)piv.getImageDrawable()).getBitmapAsyncDownloader().isHijacked()) {
                ((AsyncBitmap)piv.getImageDrawable()).getBitmapAsyncDownloader().sendPirateToLocker();
            }

        } else if(!(piv.getImageDrawable() instanceof AsyncBitmap) || piv.getImageDrawable() instanceof AsyncBitmap && !((AsyncBitmap)piv.getImageDrawable()).url.equals(ri.url)) {
            ImageAsyncDownloader iad = new ImageAsyncDownloader(ri, piv);
            // The view is tagged with the new downloader before it runs, so requests made during
            // the download see it.
            piv.setImageDrawable(new AsyncBitmap(context.getResources(), ri.getPlaceHolderImage(),iad, ""));
            iad.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Once onPostExecute or onCancelled has run, hijackable stays false, so later requests for the
     * view start a new downloader instead.
     */
    private class ImageAsyncDownloader extends AsyncTask<String, Integer, Bitmap> {

        /**
         * Weak so the task does not keep a discarded view alive; onPostExecute checks it for null.
         */
        private WeakReference<FetcherImageView> progressingImageViewReference;
        /**
         * hijacked means another RemoteImage should replace mainImage in the view; hijackable
         * stays true until the task has finished or been cancelled.
         */
        private boolean hijacked = false, hijackable = true;
        public RemoteImage hijackImage;
        public RemoteImage mainImage;

        public ImageAsyncDownloader(RemoteImage ri, FetcherImageView piv) {
            progressingImageViewReference = new WeakReference<>(piv);
            mainImage = ri;
        }

        public boolean isHijacked() {
            return hijacked;
        }

        public boolean isHijackable() {
            return hijackable;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            progressingImageViewReference.get().startWaiting();
        }

        /**
         * Only records the new target; the task keeps running, and doInBackground polls isHijacked
         * between steps to stop early.
         */
        public void hijack(RemoteImage ri) {
            hijackImage = ri;
            hijacked = true;
        }

        /**
         * Restores mainImage as the target.
         */
        public void sendPirateToLocker() {
            hijacked = false;
            hijackImage = null;
        }

        /**
         * Follows a single 302 on https, requires a Content-Type starting with "image/", then
         * either decodes the whole stream or reads the bounds first and decodes again with a
         * sample size. Returns null when cancelled, redirected, not an image or failing.
         */
        @Override
        protected Bitmap doInBackground(String... params) {
            try
            {
                if(isCancelled() || isHijacked()) return null;
                String realTarget = mainImage.url;
                URLConnection connection;

                // Only https connections get the custom socket factory and a manual check for one
                // 302 redirect.
                if(mainImage.url.startsWith("https")) {
                    connection = (new URL(realTarget)).openConnection();
                    ((HttpsURLConnection)connection).setSSLSocketFactory(socket);
                    connection.connect();
                    if(((HttpsURLConnection) connection).getResponseCode() == 302) {
                        realTarget = connection.getHeaderField("Location");
                        ((HttpsURLConnection)connection).disconnect();
                        // This connection is not connected explicitly; reading its header fields
                        // connects it implicitly.
                        connection = (new URL(realTarget)).openConnection();
                    }
                } else {
                    connection = (new URL(realTarget)).openConnection();
                    connection.connect();
                }

                String contentType = connection.getHeaderField("Content-Type");
                if(contentType==null) {
                    return null;
                }
                boolean image = contentType.startsWith("image/");

                if (image){
                    if(isCancelled() || isHijacked()) return null;
                    // With no in size and an unmeasured view there is nothing to sample towards,
                    // so the image is decoded at full size.
                    if(mainImage.getInSize() == null && (progressingImageViewReference.get().getWidth()==0 || progressingImageViewReference.get().getHeight()==0)) {
                        InputStream in = (InputStream) connection.getContent();
                        try {
                            return !isCancelled() && !isHijacked() ? BitmapFactory.decodeStream(in) : null;
                        } finally {
                            in.close();
                        }
                    } else {
                        // The bounds pass fills outWidth and outHeight without pixels but uses up
                        // the stream, which is why a second connection is opened below.
                        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                        bitmapOptions.inJustDecodeBounds = true;
                        InputStream in = (InputStream)connection.getContent();
                        BitmapFactory.decodeStream(in, null, bitmapOptions);
                        in.close();

                        if(isCancelled() || isHijacked()) return null;
                        int reqWidth = 0, reqHeight = 0;

                        if(mainImage.getInSize() != null) {
                            reqWidth = mainImage.getInSize().x;
                            reqHeight = mainImage.getInSize().y;
                        } else if(progressingImageViewReference.get().getWidth() > 5 && progressingImageViewReference.get().getHeight() > 5) {
                            reqWidth = progressingImageViewReference.get().getWidth();
                            reqHeight = progressingImageViewReference.get().getHeight();

                        }

                        if(isCancelled() || isHijacked()) return null;
                        bitmapOptions.inJustDecodeBounds = false;
                        if(reqWidth != 0 && reqHeight != 0)
                            bitmapOptions.inSampleSize = calculateInSampleSize(bitmapOptions,reqWidth,reqHeight);

                        if(isCancelled() || isHijacked()) return null;
                        in = (InputStream)(new URL(realTarget)).openConnection().getContent();
                        try {
                            return BitmapFactory.decodeStream(in, null, bitmapOptions);
                        } finally {
                            in.close();
                        }
                    }
                } else {
                    return null;
                }
            }
            catch(Exception e) {
                e.printStackTrace();
                // Marks the task cancelled, so AsyncTask runs onCancelled instead of
                // onPostExecute.
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        /**
         * When redirected, a new downloader for hijackImage replaces this one in the view. The
         * error callback goes to mainImage's listener either way.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            hijackable = false;
            if(hijacked) {
                ImageAsyncDownloader iad = new ImageAsyncDownloader(hijackImage, progressingImageViewReference.get());
                progressingImageViewReference.get().setImageDrawable(new AsyncBitmap(context.getResources(), hijackImage.getPlaceHolderImage(), iad, ""));
                iad.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            if(mainImage.fListener != null) mainImage.fListener.onFetchError();
        }

        /**
         * Checks run in order: view gone, then redirected (the result is dropped and hijackImage
         * is downloaded), then cancelled, then empty bitmap. The result is set only if this
         * downloader still tags the view.
         */
        @Override
        protected void onPostExecute(Bitmap result)
        {
            hijackable = false;
            if(progressingImageViewReference.get() == null) {
                if(mainImage.fListener != null) mainImage.fListener.onFetchError();
            }
            else if(hijacked) {
                ImageAsyncDownloader iad = new ImageAsyncDownloader(hijackImage, progressingImageViewReference.get());
                progressingImageViewReference.get().setImageDrawable(new AsyncBitmap(context.getResources(), hijackImage.getPlaceHolderImage(), iad, ""));
                iad.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if(isCancelled()) {
                if(mainImage.fListener != null) mainImage.fListener.onFetchError();
            } else if(result == null || result.getHeight() < 1 || result.getWidth() < 1) {
                if(mainImage.fListener != null) mainImage.fListener.onFetchError();
            } else if(progressingImageViewReference.get() != null && ((AsyncBitmap)progressingImageViewReference.get().getImageDrawable()).getBitmapAsyncDownloader() == this) {
                if(mainImage.needsToSave()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // Quality 90 affects JPEG only, since PNG compression is lossless.
                    if(mainImage.getExtension().equalsIgnoreCase("png")) result.compress(Bitmap.CompressFormat.PNG, 90, bytes);
                    else result.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
                    boolean continua = true;
                    File folder = new File(mainImage.getSaveFolder());
                    // If mkdirs fails nothing is saved, but the bitmap is still shown below.
                    if(!folder.exists()) continua = folder.mkdirs();
                    if(continua) {
                        File f = new File(mainImage.getFullSavePath());
                        try {
                            f.createNewFile();
                            FileOutputStream fo = new FileOutputStream(f);
                            try {
                                fo.write(bytes.toByteArray());
                            } finally {
                                fo.close();
                            }
                        } catch(IOException ioe) {
                            ioe.printStackTrace();
                            // a partial file would later count as the cached image
                            f.delete();
                        }
                    }
                    // Shown at its decoded size, with no out-size scaling and no fade, unlike the
                    // cache path below.
                    progressingImageViewReference.get().setImageDrawable((new AsyncBitmap(context.getResources(), result, null, mainImage.url)));
                    if(mainImage.fListener != null) mainImage.fListener.onImageSet(false);
                } else {
                    // Cached under its URL; setImageIntoViewFromCache reads it back, scales it and
                    // plays the fade flagged here.
                    memoryCache.put(mainImage.url, result);
                    mainImage.setNeedsAnimation();
                    setImageIntoViewFromCache(mainImage, progressingImageViewReference.get());
                }
            }
        }
    }

    /**
     * Decodes the saved file, sampled towards the out size or the measured view size when either
     * is known, otherwise at full size.
     */
    private void setImageIntoViewFromFile(RemoteImage ri, FetcherImageView piv){
        if(piv == null) Log.e(IF_TAG,"PIV is null!");
        Bitmap bmp = null;

        // The bounds pass fills outWidth and outHeight without decoding pixels.
        if(ri.getOutSize() != null || (piv.getWidth()>5 && piv.getHeight()>5)) {
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(ri.getFullSavePath(), bitmapOptions);

            Point adapted;
            // The ratio is the file's aspect, e.g. 1000x500 gives 2.0.
            if(ri.getOutSize() != null) adapted = getPropAdjustedSize(ri.getOutSize().x,ri.getOutSize().y,ri.getKeepProportions(),((float)bitmapOptions.outWidth/(float)bitmapOptions.outHeight));
            else adapted = getPropAdjustedSize(piv.getWidth(),piv.getHeight(),ri.getKeepProportions(),((float)bitmapOptions.outWidth/(float)bitmapOptions.outHeight));

            int reqWidth = adapted.x, reqHeight = adapted.y;

            bitmapOptions.inJustDecodeBounds = false;
            // E.g. a 4000x2000 file with a target of 400x200 samples at 10, which the decoder may
            // round to a power of two.
            bitmapOptions.inSampleSize = calculateInSampleSize(bitmapOptions, reqWidth, reqHeight);
            bmp = BitmapFactory.decodeFile(ri.getFullSavePath(), bitmapOptions);
        } else {
            bmp = BitmapFactory.decodeFile(ri.getFullSavePath());
        }
        if(bmp == null) Log.e(IF_TAG,"Bitmap is null");
        piv.setImageDrawable(new AsyncBitmap(context.getResources(), bmp,null,ri.url));
        piv.requestLayout();
        piv.stopWaiting();
        if(ri.needsAnimation() && ri.getSetAnimation() != null)
            piv.getImageView().startAnimation(ri.getSetAnimation());

        if(ri.fListener != null) ri.fListener.onImageSet(false);
    }

    /**
     * Rescales the cached bitmap to the out size or view size unless the view stretches it with
     * FIT_XY; the listener is told true for this path.
     */
    private void setImageIntoViewFromCache(RemoteImage ri, FetcherImageView piv) {
        Bitmap bmp = memoryCache.get(ri.url);
        if(ri.getOutSize() != null || (piv.getWidth()>5 && piv.getHeight()>5)) {
            Debug.i("PIV size: "+piv.getWidth()+" "+piv.getHeight());
            Point adapted;
            if(ri.getOutSize() != null) adapted = getPropAdjustedSize(ri.getOutSize().x,ri.getOutSize().y,ri.getKeepProportions(),((float)bmp.getWidth()/(float)bmp.getHeight()));
            else adapted = getPropAdjustedSize(piv.getWidth(),piv.getHeight(),ri.getKeepProportions(),((float)bmp.getWidth()/(float)bmp.getHeight()));

            int reqWidth = adapted.x, reqHeight = adapted.y;

            if(piv.getScaleType() != ImageView.ScaleType.FIT_XY) bmp = rescaleImage(bmp, reqWidth, reqHeight, false,  ri);
            if(bmp == null) Log.e("extra","Bitmap is null!");
        }

        piv.setImageDrawable(new AsyncBitmap(context.getResources(), bmp, null, ri.url));
        piv.requestLayout();
        piv.stopWaiting();
        if(ri.needsAnimation() && ri.getSetAnimation() != null) piv.getImageView().startAnimation(ri.getSetAnimation());
        if(ri.fListener != null) ri.fListener.onImageSet(true);
    }

    /**
     * Applies only when both sides exceed the target, upscaling is allowed or a crop is set. It
     * scales uniformly by the smaller ratio and crops around the centre by cropPercentage. E.g.
     * 1000x500 into 400x400: w=0.4, h=0.8, so scale 0.4 and the result is 400x200. maxQuality true
     * skips scaling.
     */
    private Bitmap rescaleImage(Bitmap bitmap, int expectedWidth, int expectedHeight, boolean maxQuality, RemoteImage ri) {
        Matrix m = new Matrix();
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        if(width > expectedWidth && height > expectedHeight || ri.canUpscale() || ri.cropPercentage!=1.0f) {
            float w = (float)expectedWidth/(float)width, h = ((float)expectedHeight)/((float)height);
            // The else belongs to the inner if. With a nonzero expected width, a zero height makes
            // h use w, otherwise the smaller ratio wins; with a zero width h keeps the height
            // ratio.
            if(expectedWidth != 0)
                if(expectedHeight == 0) h = w;
                else if(w <= h) h = w;
            if(!maxQuality && h != 1)
                m.postScale(h,h);

            // Crop offsets centre the kept area, e.g. width 1000 with crop 0.8 starts at x=100 and
            // keeps 800 px.
            bitmap = Bitmap.createBitmap(bitmap,
                    Math.round((float)(width-(width*ri.cropPercentage))/2.0f),
                    Math.round((float)(height-(height*ri.cropPercentage))/2.0f),
                    Math.round((float)width*ri.cropPercentage),
                    Math.round((float)height*ri.cropPercentage),
                    m, false);
        }
        return bitmap;
    }

    /**
     * Mode 1 grows the target until it matches viewFactor and covers both sides. E.g. a 400x400
     * target with factor 2.0: 1.0 <= 2.0, so the height stays 400 and the width becomes 800.
     */
    private Point getPropAdjustedSize(int touseWidth, int touseHeight, int keepPropertions, float viewFactor) {
        int cWidth = 0, cHeight = 0;

        if(keepPropertions == 0) {
            cWidth = touseWidth;
            cHeight = touseHeight;
        } else if(keepPropertions == 1) {
            if(((float)touseWidth)/((float)touseHeight) <= viewFactor) {
                cHeight = touseHeight;
                cWidth = Math.round(((float)touseHeight) * viewFactor);
            } else {
                cHeight = Math.round(((float)touseWidth)/viewFactor);
                cWidth = touseWidth;
            }
        }

        return new Point(cWidth,cHeight);
    }

    /**
     * Takes the smaller of the rounded ratios, so the decoded image stays close to or above the
     * request. E.g. 4000x3000 towards 800x800: height ratio round(3.75)=4, width ratio 5, giving
     * 4.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
            // Calculate ratios of height and width to requested height and width
            int heightRatio = Math.round((float) options.outHeight / (float) reqHeight);
            int widthRatio = Math.round((float) options.outWidth / (float) reqWidth);
                inSampleSize = heightRatio<widthRatio?heightRatio:widthRatio;
        }
        return inSampleSize;
    }

    /**
     * onImageSet gets true from the memory-cache path, which also covers fresh downloads without a
     * save path, and false for images from a saved file or a freshly saved download.
     */
    public interface FetcherListener {
        void onImageSet(boolean cache);
        void onFetchError();
    }
}
