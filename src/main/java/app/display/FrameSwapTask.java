package app.display;

import android.graphics.Bitmap;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;

import br.com.teldelia.tv.MainActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * Runs on the main handler after a decode. It crossfades the new bitmap in over 600 ms on
 * whichever of the two image views is not showing.
 */
public final class FrameSwapTask implements Runnable {
    public final MainActivity activity;
    public final PlaylistItem item;
    public final int index;
    public final Bitmap bitmap;

    public FrameSwapTask(MainActivity mainActivity, int i2, Bitmap bitmap, PlaylistItem p) {
        this.activity = mainActivity;
        this.index = i2;
        this.bitmap = bitmap;
        this.item = p;
    }

    @Override
    public final void run() {
        int i2 = MainActivity.REQUEST_CODE;
        MainActivity mainActivity = this.activity;
        Intrinsics.checkNotNullParameter(mainActivity, "this$0");
        PlaylistItem p = this.item;
        Intrinsics.checkNotNullParameter(p, "$item");
        // A stale load (activity finishing or a newer item started) only frees its bitmap
        if (mainActivity.encerrando || this.index != mainActivity.sessaoId) {
            Bitmap tmp = this.bitmap;
            if (tmp != null) {
                tmp.recycle();
                return;
            }
            return;
        }
        // A null bitmap means the decode failed. The item is marked failed and no timer for the
        // next item is posted here.
        Bitmap bitmap = this.bitmap;
        if (bitmap == null) {
            mainActivity.markItemFailed(p);
            return;
        }
        // The two views alternate, so the outgoing view can fade out while the incoming one fades
        // in.
        ImageView lastImage = mainActivity.fotoAtual;
        ImageView target = mainActivity.imagemA;
        if (target == null) {
            Intrinsics.throwUninitializedPropertyAccessException("imagemA");
            throw null;
        }
        if (lastImage == target) {
            target = mainActivity.imagemB;
            if (target == null) {
                Intrinsics.throwUninitializedPropertyAccessException("imagemB");
                throw null;
            }
        }
        // Cancelling drops any fade still running on this view, and a cancelled animation does not
        // run its end action.
        target.animate().cancel();
        target.setImageBitmap(bitmap);
        target.setAlpha(0.0f);
        target.animate().alpha(1.0f).setDuration(600).withEndAction(new FadeInEndTask(this.index, mainActivity)).start();
        if (lastImage != null) {
            ViewPropertyAnimator alpha = lastImage.animate();
            if (alpha != null) {
                ViewPropertyAnimator alpha2 = alpha.alpha(0.0f);
                if (alpha2 != null) {
                    ViewPropertyAnimator duration3 = alpha2.setDuration(600);
                    if (duration3 != null) {
                        ViewPropertyAnimator endAction = duration3.withEndAction(new ViewHideTask(lastImage, mainActivity, 0));
                        if (endAction != null) {
                            endAction.start();
                        }
                    }
                }
            }
        }
        // lastImage must point at the new view before the old fade ends. ViewHideTask recycles
        // only a view that is no longer lastImage.
        mainActivity.fotoAtual = target;
        mainActivity.itemAtual = p;
        mainActivity.itemInicio = System.currentTimeMillis();
        mainActivity.atualizarSeloRede();
        // The next step is posted after the item's duration, with a minimum of 1 second. For
        // example, durationSec 8 gives 8000 ms and 0 gives 1000 ms.
        mainActivity.mainHandler.postDelayed(mainActivity.tentarTask, ((long) Math.max(1, p.durationSec)) * 1000);
    }
}
