/*
 * Runs a main-thread step chosen by mode. Mode 0 advances to the next video. Any other mode marks
 * the current media item failed, but only when one is set and mediaSessionId still equals
 * sessaoId, so a late run left from an earlier item does nothing.
 */
package app.display;

import br.com.teldelia.tv.MainActivity;

public final class PlaylistRefreshTask implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public PlaylistRefreshTask(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        switch (this.mode) {
            case 0:
                mainActivity.proximoVideo();
                return;
            default:
                PlaylistItem item = mainActivity.itemAtualMidia;
                if (item != null && mainActivity.mediaSessionId == mainActivity.sessaoId) {
                    mainActivity.markItemFailed(item);
                    return;
                }
                return;
        }
    }
}
