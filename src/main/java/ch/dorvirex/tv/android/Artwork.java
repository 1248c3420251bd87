/*
 * Loads remote artwork into ImageViews, showing a drawn placeholder first and replacing it with a
 * downsampled bitmap when one arrives. load tags the view with its url, checks an in-memory LRU
 * cache, and otherwise queues a download on a two-thread pool that posts the decoded image back to
 * the main thread. The url tag and the volatile closed flag are shared between load, the workers
 * and the main-thread callbacks. After close, running downloads stop at their next chunk, queued
 * posts are dropped and later loads keep the placeholder.
 */
package ch.dorvirex.tv.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class Artwork implements AutoCloseable {
    /**
     * Two workers and at most 40 waiting downloads; DiscardPolicy silently drops further tasks,
     * including any submitted after shutdownNow, so those views just keep their placeholder.
     */
    private final ExecutorService pool = new ThreadPoolExecutor(
        2, 2, 0L, TimeUnit.MILLISECONDS,
        new ArrayBlockingQueue<>(40),
        new ThreadPoolExecutor.DiscardPolicy());
    private final Handler main =
        new Handler(Looper.getMainLooper());
    /**
     * Capacity is counted in bytes because sizeOf returns each bitmap's allocation size, so the
     * cache holds roughly 20 MiB of decoded pixels.
     */
    private final LruCache<String, Bitmap> cache =
        new LruCache<String, Bitmap>(20 * 1024 * 1024) {
        @Override protected int sizeOf(String key,
                                       Bitmap value) {
            return value.getAllocationByteCount();
        }
    };
    /**
     * Volatile so pool threads and main-thread posts see a close made on another thread.
     */
    private volatile boolean closed;

    void load(ImageView view, String url, boolean logo) {
        // The tag is set before anything else, so a later load on the same recycled view
        // overwrites it and an older download's result is discarded in the posted check.
        view.setTag(url);
        view.setImageDrawable(new Placeholder(logo));
        view.setScaleType(logo ? ImageView.ScaleType.FIT_CENTER
            : ImageView.ScaleType.CENTER_CROP);
        // A url that Source.isWeb rejects, or a closed loader, leaves only the placeholder.
        if (!Source.isWeb(url) || closed) return;
        String key = Source.hash(url);
        Bitmap cached = cache.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        pool.execute(() -> {
            Bitmap decoded = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) URI.create(url)
                    .toURL().openConnection();
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.setRequestProperty("User-Agent",
                    "ARJOTV-Android/0.2");
                // An unknown length is reported as -1 and passes here; the streaming check below
                // still enforces the 6 MiB cap.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || connection.getContentLengthLong()
                        > 6 * 1024 * 1024) return;
                try (InputStream input =
                         connection.getInputStream();
                     ByteArrayOutputStream output =
                         new ByteArrayOutputStream()) {
                    byte[] data = new byte[8192];
                    int read;
                    while ((read = input.read(data)) != -1) {
                        // Returning here closes both streams and disconnects in finally, leaving
                        // decoded null so nothing is posted.
                        if (output.size() + read
                            > 6 * 1024 * 1024 || closed) return;
                        output.write(data, 0, read);
                    }
                    byte[] bytes = output.toByteArray();
                    BitmapFactory.Options bounds =
                        new BitmapFactory.Options();
                    // This first pass reads only the image dimensions without allocating pixels.
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(
                        bytes, 0, bytes.length, bounds);
                    if (bounds.outWidth <= 0
                        || bounds.outHeight <= 0) return;
                    // Halve the resolution until the longer side fits 1024 px.
                    bounds.inSampleSize = 1;
                    // Example: 3000x2000 gives 3000/1=3000, then 3000/2=1500, both above 1024,
                    // then 3000/4=750, so inSampleSize is 4 and the bitmap is about 750x500.
                    while (Math.max(bounds.outWidth,
                        bounds.outHeight)
                        / bounds.inSampleSize > 1024)
                        bounds.inSampleSize *= 2;
                    bounds.inJustDecodeBounds = false;
                    decoded = BitmapFactory.decodeByteArray(
                        bytes, 0, bytes.length, bounds);
                    if (decoded != null) cache.put(key, decoded);
                }
            } catch (Exception ignored) {
                // Any failure, including the interrupt from shutdownNow, leaves the placeholder in
                // place.
                return;
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
            if (decoded != null && !closed) {
                Bitmap image = decoded;
                // The view may have been rebound to another url or the loader closed while this
                // callback waited, so both are checked on the main thread.
                main.post(() -> {
                    if (!closed
                        && url.equals(view.getTag()))
                        view.setImageBitmap(image);
                });
            }
        });
    }

    @Override public void close() {
        // The flag is set first so workers that are mid-download stop at their next chunk before
        // their callbacks could be posted.
        closed = true;
        pool.shutdownNow();
        main.removeCallbacksAndMessages(null);
        cache.evictAll();
    }

    /**
     * Draws a dark diagonal gradient with a grey outline icon: a short wide box with a line below
     * it for logos, or a tall frame with two vertical rules for posters.
     */
    static final class Placeholder extends Drawable {
        private final boolean logo;

        Placeholder(boolean logo) { this.logo = logo; }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(new LinearGradient(
                bounds.left, bounds.top,
                bounds.right, bounds.bottom,
                new int[] {0xFF252828, 0xFF121414},
                null, Shader.TileMode.CLAMP));
            canvas.drawRect(bounds, paint);
            paint.setShader(null);
            float x = bounds.exactCenterX();
            float y = bounds.exactCenterY();
            // Example: 400x200 bounds give min(144, 110) = 110, so the outline is 110 wide and 132
            // tall for a poster or 71.5 tall for a logo.
            float size = Math.min(bounds.width() * .36f,
                bounds.height() * .55f);
            float height = size * (logo ? .65f : 1.2f);
            paint.setColor(0xFF747B78);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(2f,
                bounds.width() / 120f));
            canvas.drawRoundRect(x - size / 2,
                y - height / 2, x + size / 2,
                y + height / 2, 5f, 5f, paint);
            if (logo) {
                // The box bottom is at y + height/2, so a ground line at y + 0.7 × height sits
                // below the outline.
                float ground = y + height * .7f;
                canvas.drawLine(x - size * .2f, ground,
                    x + size * .2f, ground, paint);
            } else {
                canvas.drawLine(x - size * .3f,
                    y - height / 2, x - size * .3f,
                    y + height / 2, paint);
                canvas.drawLine(x + size * .3f,
                    y - height / 2, x + size * .3f,
                    y + height / 2, paint);
            }
        }
        /**
         * Alpha and colour filters are ignored; opacity is reported as opaque because both
         * gradient colours have full alpha.
         */
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter f) {}
        @Override public int getOpacity() {
            return PixelFormat.OPAQUE;
        }
    }
}
