package app.display;

import br.com.teldelia.tv.MainActivity;

/**
 * Mode 0 advances to the next item. Any other mode fails the current media, but only if it still
 * belongs to the current session. A callback left over from an older session does nothing.
 */
public final class PlaylistRefreshTask implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public PlaylistRefreshTask(MainActivity mainActivity, int i2) {
        this.mode = i2;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        switch (this.mode) {
            case 0:
                int i2 = MainActivity.REQUEST_CODE;
                O0.a_2.e(mainActivity, "this$0");
                mainActivity.playNextItem();
                return;
            default:
                int i3 = MainActivity.REQUEST_CODE;
                O0.a_2.e(mainActivity, "this$0");
                PlaylistItem item = mainActivity.currentMedia;
                if (item != null && mainActivity.currentSessionId == mainActivity.sessionId) {
                    mainActivity.markItemFailed(item);
                    return;
                }
                return;
        }
    }
}
