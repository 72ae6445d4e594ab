package app.display;

import android.widget.ImageView;

import br.com.teldelia.tv.MainActivity;

import r.L_2;
import r.P_2;

/**
 * Player callbacks. Each acts only while the activity is not finishing and the event's session is
 * still the current one. A late callback therefore cannot fail or advance a newer item.
 */
public final class PlayerEventListener implements P_2 {
    public final MainActivity activity;

    public PlayerEventListener(MainActivity mainactivity) {
        this.activity = mainactivity;
    }

    @Override
    public final void K(L_2 error) {
        O0.a_2.e(error, "error");
        MainActivity mainactivity = this.activity;
        PlaylistItem item = mainactivity.currentMedia;
        if (item == null) {
            return;
        }
        if (mainactivity.currentSessionId == mainactivity.sessionId && !mainactivity.finishing) {
            mainactivity.markItemFailed(item);
        }
    }

    @Override
    public final void e(int estado) {
        // Only state 4 advances the playlist; other states are ignored.
        if (estado == 4) {
            MainActivity mainactivity = this.activity;
            if (mainactivity.currentSessionId == mainactivity.sessionId && !mainactivity.finishing) {
                mainactivity.playNextItem();
            }
        }
    }

    @Override
    public final void j() {
        MainActivity mainactivity = this.activity;
        PlaylistItem item = mainactivity.currentMedia;
        if (item == null) {
            return;
        }
        if (!mainactivity.finishing && mainactivity.currentSessionId == mainactivity.sessionId) {
            // Once playback starts, the pending load timeout is removed so it cannot later mark
            // this item failed.
            mainactivity.mainHandler.removeCallbacks(mainactivity.loadTimeoutTask);
            mainactivity.finished = true;
            // The image layer fades out and lastImage is cleared, so ViewHideTask mode 1 recycles
            // that view. The next FrameSwapTask then has no old image to fade.
            ImageView lastImage = mainactivity.lastImage;
            if (lastImage != null) {
                lastImage.animate().alpha(0.0f).setDuration(600).withEndAction(new ViewHideTask(lastImage, mainactivity, 1)).start();
            }
            mainactivity.lastImage = null;
            mainactivity.currentItem = item;
            mainactivity.itemStartTime = System.currentTimeMillis();
            mainactivity.updateNetworkBadge();
            // A follow-up check is posted 5 seconds after playback starts.
            mainactivity.mainHandler.postDelayed(mainactivity.playbackCheckTask, 5000);
        }
    }
}
