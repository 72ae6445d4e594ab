/*
 * Shows a freshly decoded photo on the main thread with a 600 ms crossfade between imagemA and
 * imagemB. The two views alternate, so the outgoing photo fades out while the new one fades in.
 * The task then records the item as current and posts tentarTask after the item's duration.
 */
package app.display;

import android.graphics.Bitmap;
import android.widget.ImageView;

import br.com.teldelia.tv.MainActivity;

public final class FrameSwapTask implements Runnable {
    public final MainActivity activity;
    public final PlaylistItem item;
    public final int sessionId;
    public final Bitmap bitmap;

    public FrameSwapTask(MainActivity mainActivity, int sessionId, Bitmap bitmap, PlaylistItem item) {
        this.activity = mainActivity;
        this.sessionId = sessionId;
        this.bitmap = bitmap;
        this.item = item;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        PlaylistItem item = this.item;
        // A stale load (activity finishing or a newer item started) only frees its bitmap
        if (mainActivity.encerrando || this.sessionId != mainActivity.sessaoId) {
            if (this.bitmap != null) {
                this.bitmap.recycle();
            }
            return;
        }
        Bitmap bitmap = this.bitmap;
        // A null bitmap means the decode failed.
        if (bitmap == null) {
            mainActivity.markItemFailed(item);
            return;
        }
        ImageView lastImage = mainActivity.fotoAtual;
        ImageView target = mainActivity.imagemA;
        // The target is whichever view is not the current photo. With no current photo it is
        // imagemA.
        if (lastImage == target) {
            target = mainActivity.imagemB;
        }
        // Cancelling first keeps an earlier fade on this view from running over the new one.
        target.animate().cancel();
        target.setImageBitmap(bitmap);
        target.setAlpha(0.0f);
        target.animate().alpha(1.0f).setDuration(600).withEndAction(new FadeInEndTask(this.sessionId, mainActivity)).start();
        if (lastImage != null) {
            // Mode 0 tells the hide task to free the outgoing image only if it has not become
            // current again.
            lastImage.animate().alpha(0.0f).setDuration(600).withEndAction(new ViewHideTask(lastImage, mainActivity, 0)).start();
        }
        mainActivity.fotoAtual = target;
        mainActivity.itemAtual = item;
        mainActivity.itemInicio = System.currentTimeMillis();
        mainActivity.atualizarSeloRede();
        // Durations below one second are raised to one, so a duration of 0 waits 1000 ms.
        mainActivity.mainHandler.postDelayed(mainActivity.tentarTask, ((long) Math.max(1, item.durationSec)) * 1000);
    }
}
