/*
 * Runs after a photo view's fade-out and frees its image through MainActivity.recycleImage, unless
 * that view has meanwhile become the current photo again.
 */
package app.display;

import android.widget.ImageView;

import br.com.teldelia.tv.MainActivity;

public final class ViewHideTask implements Runnable {
    public final int mode;
    public final ImageView image;
    public final MainActivity activity;

    public ViewHideTask(ImageView imageView, MainActivity mainactivity, int mode) {
        this.mode = mode;
        this.image = imageView;
        this.activity = mainactivity;
    }

    @Override
    public final void run() {
        MainActivity mainactivity = this.activity;
        ImageView imageview = this.image;
        // Two quick swaps can bring this view back as fotoAtual before its fade ends, and skipping
        // the free then keeps the new image.
        if (imageview != mainactivity.fotoAtual) {
            MainActivity.recycleImage(imageview);
        }
    }
}
