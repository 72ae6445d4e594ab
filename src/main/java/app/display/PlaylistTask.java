package app.display;

import br.com.teldelia.tv.MainActivity;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Hands playlist work to the screen on the main thread. Mode 0 applies the saved content at start
 * (its time zone, when present, goes to the manager), mode 1 applies synced content, and mode 2
 * takes the list of files still missing as the pending count and then redraws an idle screen
 * (MotorTask mode 0) so that the notice shows it.
 */
public final class PlaylistTask extends Lambda<Unit> implements Function0<Unit> {
    public final int mode;
    public final MediaSyncManager manager;
    public final Object value;

    public PlaylistTask(MediaSyncManager manager, Object value, int mode) {
        super(0);
        this.mode = mode;
        this.manager = manager;
        this.value = value;
    }

    @Override
    public final Unit invoke() {
        MainActivity screen = (MainActivity) this.manager.screen;
        switch (this.mode) {
            case 0:
                PlaylistContent salvo = (PlaylistContent) this.value;
                if (salvo.timezoneOffsetMin != null) {
                    this.manager.timeZoneOffset = salvo.timezoneOffsetMin;
                }
                screen.applyContent(salvo);
                break;
            case 1:
                screen.applyContent((PlaylistContent) this.value);
                break;
            default:
                screen.pendentes = ((List) this.value).size();
                new MotorTask(this.manager, 0).invoke();
                break;
        }
        return Unit.INSTANCE;
    }
}
