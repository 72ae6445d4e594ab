package app.display;

import br.com.teldelia.tv.MainActivity;

/**
 * Posted 5 s after a video's first frame and every 5 s after that. While that video's session is
 * current and the player is meant to play, a position that has not advanced since the last check
 * fails the item.
 */
public final class PlaybackCheckTask implements Runnable {
    public final MainActivity activity;

    public PlaybackCheckTask(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        MainActivity a = this.activity;
        PlaylistItem item = a.itemAtualMidia;
        if (a.encerrando || item == null || a.mediaSessionId != a.sessaoId) {
            return;
        }
        long posicao = a.player.getCurrentPosition();
        if (a.player.getPlayWhenReady() && a.mediaStartPositionMs >= 0 && posicao <= a.mediaEndPositionMs) {
            a.markItemFailed(item);
            return;
        }
        if (a.mediaStartPositionMs < 0) {
            a.mediaStartPositionMs = posicao;
        }
        a.mediaEndPositionMs = posicao;
        a.mainHandler.postDelayed(this, 5000);
    }
}
