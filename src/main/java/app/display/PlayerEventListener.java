/*
 * Reacts to media player events for the activity. It acts only while mediaSessionId equals
 * sessaoId and the activity is not finishing, so callbacks left over from a replaced item are
 * dropped. An error marks the playing item failed, and the ended state advances to the next video.
 * The first rendered frame makes the video the current item, fades out any photo and posts
 * reinicioTask after five seconds.
 */
package app.display;

import android.widget.ImageView;

import br.com.teldelia.tv.MainActivity;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

public final class PlayerEventListener implements Player.Listener {
    public final MainActivity activity;

    public PlayerEventListener(MainActivity mainactivity) {
        this.activity = mainactivity;
    }

    @Override
    public final void onPlayerError(PlaybackException error) {
        MainActivity mainactivity = this.activity;
        PlaylistItem item = mainactivity.itemAtualMidia;
        // With no media item set there is no entry to mark, so the error is ignored.
        if (item == null) {
            return;
        }
        if (mainactivity.mediaSessionId == mainactivity.sessaoId && !mainactivity.encerrando) {
            mainactivity.markItemFailed(item);
        }
    }

    @Override
    public final void onPlaybackStateChanged(int estado) {
        // Only STATE_ENDED advances the playlist; other states are ignored.
        if (estado == Player.STATE_ENDED) {
            MainActivity mainactivity = this.activity;
            if (mainactivity.mediaSessionId == mainactivity.sessaoId && !mainactivity.encerrando) {
                mainactivity.proximoVideo();
            }
        }
    }

    @Override
    public final void onRenderedFirstFrame() {
        MainActivity mainactivity = this.activity;
        PlaylistItem item = mainactivity.itemAtualMidia;
        if (item == null) {
            return;
        }
        if (!mainactivity.encerrando && mainactivity.mediaSessionId == mainactivity.sessaoId) {
            // Removing proximoVideoTask cancels a pending advance once the video really shows
            // frames.
            mainactivity.mainHandler.removeCallbacks(mainactivity.proximoVideoTask);
            mainactivity.wasPlaying = true;
            ImageView lastImage = mainactivity.fotoAtual;
            if (lastImage != null) {
                // Mode 1 tells the hide task to free the photo only if it has not become current
                // again.
                lastImage.animate().alpha(0.0f).setDuration(600).withEndAction(new ViewHideTask(lastImage, mainactivity, 1)).start();
            }
            // With fotoAtual null, the next photo swap uses imagemA and has no image to fade out.
            mainactivity.fotoAtual = null;
            mainactivity.itemAtual = item;
            mainactivity.itemInicio = System.currentTimeMillis();
            mainactivity.atualizarSeloRede();
            mainactivity.mainHandler.postDelayed(mainactivity.reinicioTask, 5000);
        }
    }
}
