package app.display;

import br.com.teldelia.tv.MainActivity;

/**
 * End action of an image's fade-in: once the new image is fully shown and its session is still
 * current, a video left loaded behind it is stopped.
 */
public final class FadeInEndTask implements Runnable {
    public final int sessionId;
    public final MainActivity activity;

    public FadeInEndTask(int sessionId, MainActivity mainActivity) {
        this.sessionId = sessionId;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        if (mainActivity.encerrando || this.sessionId != mainActivity.sessaoId) {
            return;
        }
        mainActivity.player.stop();
        mainActivity.wasPlaying = false;
    }
}
