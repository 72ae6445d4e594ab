package app.display;

import org.json.JSONException;
import org.json.JSONObject;

/** Run on the manager's scheduler: appends one shown segment, in server time, to the impressions log. */
public final class ImpressionReport implements Runnable {
    public final MediaSyncManager manager;
    public final int itemId;
    public final long inicioMs;
    public final long duracaoMs;

    public ImpressionReport(MediaSyncManager manager, int itemId, long inicioMs, long duracaoMs) {
        this.manager = manager;
        this.itemId = itemId;
        this.inicioMs = inicioMs;
        this.duracaoMs = duracaoMs;
    }

    @Override
    public final void run() {
        try {
            this.manager.impressionsLog.registrarExposicao(new JSONObject()
                    .put("item_id", this.itemId).put("inicio_ms", this.inicioMs).put("duracao_ms", this.duracaoMs));
        } catch (JSONException e) {
            // the three fields are plain numbers, so this never happens
        }
    }
}
