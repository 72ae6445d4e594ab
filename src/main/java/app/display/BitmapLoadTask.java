/*
 * Decodes an image file at a reduced size and hands the result back to the main thread. run first
 * reads only the image bounds. It then picks a power-of-two sample size from the requested width
 * and height and decodes for real. Finally it posts a FrameSwapTask carrying the bitmap, or null,
 * together with the session id the task was built with, so the swap can drop a result that arrives
 * late.
 */
package app.display;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import br.com.teldelia.tv.MainActivity;

import java.io.File;

public final class BitmapLoadTask implements Runnable {
    public final PlaylistItem item;
    public final int sessionId;
    public final File file;
    public final int reqWidth;
    public final int reqHeight;
    public final MainActivity activity;

    public BitmapLoadTask(MainActivity mainActivity, File file, int reqWidth, int reqHeight, int sessionId, PlaylistItem item) {
        this.activity = mainActivity;
        this.file = file;
        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;
        this.sessionId = sessionId;
        this.item = item;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        File file = this.file;
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            // Bounds of zero or less mean the file could not be read as an image, so the bitmap
            // stays null.
            if (options.outWidth > 0 && options.outHeight > 0) {
                int sampleSize = 1;
                // The sample size doubles while one more halving would still keep both sides at or
                // above the request. For example, 1920x1080 with 640x360 requested gives 2, a
                // 960x540 bitmap, because 480 is below 640.
                while (options.outWidth / (sampleSize * 2) >= this.reqWidth && options.outHeight / (sampleSize * 2) >= this.reqHeight) {
                    sampleSize *= 2;
                }
                BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                decodeOptions.inSampleSize = sampleSize;
                bitmap = BitmapFactory.decodeFile(file.getPath(), decodeOptions);
            }
        } catch (OutOfMemoryError | Exception unused) {
            // A failed decode leaves the bitmap null, which the frame swap treats as a failed item
        }
        // The post happens even after a failed decode, so the main thread hears back for every
        // item.
        mainActivity.mainHandler.post(new FrameSwapTask(mainActivity, this.sessionId, bitmap, this.item));
    }
}
