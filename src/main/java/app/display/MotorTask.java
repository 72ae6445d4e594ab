/*
 * Runs one step of the sync manager's work, chosen by mode, as a Kotlin Function0 so the manager
 * can schedule it or post it. The modes start playback, hide the pairing code, sync the playlist,
 * send a status ping, upload logged impressions, unpair, clear playback, run pairing steps and set
 * the network indicator. The ping posts follow-up tasks with mode 11 or 12 to update that
 * indicator. The screen is always reached through the manager's screen field cast to MainActivity,
 * and any throwable is rethrown unchanged.
 */
package app.display;

import api.ApiClient;

import api.ApiResponse;

import android.content.SharedPreferences;
import android.os.StatFs;
import android.view.View;

import br.com.teldelia.tv.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import kotlin.Unit;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.text.Charsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MotorTask extends Lambda<Unit> implements Function0<Unit> {
    public final int mode;
    public final MediaSyncManager manager;

    public MotorTask(MediaSyncManager manager, int mode) {
        super(0);
        this.mode = mode;
        this.manager = manager;
    }

    @Override
    public final Unit invoke() {
        run();
        return Unit.INSTANCE;
    }

    public final void run() {
        try {
            switch (this.mode) {
                // Starts the next video only when the activity is not finishing and rodando is
                // false.
                case 0:
                    {
                        MainActivity screen = (MainActivity) this.manager.screen;
                        if (!screen.encerrando && !screen.rodando) {
                            screen.proximoVideo();
                        }
                        return;
                    }
                // The code screen is hidden even while rodando is true, and only the video start
                // depends on it.
                case 1:
                    {
                        MainActivity screen = (MainActivity) this.manager.screen;
                        if (!screen.encerrando) {
                            // GONE hides the code screen and frees its layout space.
                            screen.telaCodigo.setVisibility(View.GONE);
                            if (!screen.rodando) {
                                screen.proximoVideo();
                            }
                        }
                        return;
                    }
                case 2:
                    this.manager.syncPlaylist();
                    return;
                // Sends a status ping with the current item name, free storage in MiB and the
                // pending download count. The storage figure divides bytes by 1048576, so
                // 5,000,000,000 bytes report 4768.
                case 3:
                    {
                        PlaylistItem current = ((MainActivity) manager.screen).itemAtual;
                        JSONObject payload = manager.deviceInfo().put("item_atual", current != null ? current.name : null)
                                .put("espaco_livre_mb", new StatFs(manager.mediaDir.getPath()).getAvailableBytes() / 1048576)
                                .put("baixando", manager.pendingDownloads);
                        ApiResponse response;
                        try {
                            response = manager.apiClient.request("POST", "/api/dispositivo/ping", payload, null);
                        } catch (IOException e) {
                            // A network failure posts mode 12, which calls definirRede(true), and
                            // ends the ping.
                            manager.postToMain(new MotorTask(manager, 12));
                            return;
                        }
                        // Any HTTP reply, even an error code, posts mode 11, which calls
                        // definirRede(false).
                        manager.postToMain(new MotorTask(manager, 11));
                        int status = response.code;
                        // A 401 reply unpairs the device. Other codes besides 200 are ignored.
                        if (status == 401) {
                            manager.unpair();
                        } else if (status == 200) {
                            JSONObject json = new JSONObject(response.body);
                            if (json.has("agora_ms")) {
                                // The offset is positive when the server clock is ahead. For
                                // example, agora_ms 10000 against a local 9000 gives 1000.
                                manager.serverTimeOffset = json.getLong("agora_ms") - System.currentTimeMillis();
                                manager.timeSynced = true;
                            }
                            if (json.has("fuso_offset_min")) {
                                manager.timeZoneOffset = json.getInt("fuso_offset_min");
                            }
                            String version = json.optString("versao_playlist");
                            // optString returns an empty string for a missing key, which skips the
                            // check. A version that differs from the loaded playlist's, or any
                            // version when no playlist is loaded, triggers a sync.
                            if (version.length() > 0) {
                                PlaylistContent content = manager.playlist;
                                if (!version.equals(content != null ? content.version : null)) {
                                    manager.syncPlaylist();
                                }
                            }
                        }
                        return;
                    }
                // Uploads at most the first 500 logged impressions per run.
                case 4:
                    {
                        ApiClient impressionsLog = manager.impressionsLog;
                        JSONArray batch;
                        // The batch is copied while holding the log's lock, and the lock is
                        // released before the slow network call.
                        synchronized (impressionsLog) {
                            JSONArray logged = impressionsLog.lendoExposicoes();
                            batch = new JSONArray();
                            int count = Math.min(500, logged.length());
                            for (int i = 0; i < count; i++) {
                                batch.put(logged.get(i));
                            }
                        }
                        if (batch.length() != 0) {
                            ApiResponse response;
                            try {
                                response = manager.apiClient.request("POST", "/api/dispositivo/exibicoes", new JSONObject().put("itens", batch), null);
                            } catch (IOException e) {
                                // A network failure leaves the log untouched for a later run.
                                return;
                            }
                            int status = response.code;
                            // Replies 200 and 422 both remove the sent entries. A 401 unpairs and
                            // keeps them, and any other code keeps them.
                            if (status != 200) {
                                if (status == 401) {
                                    manager.unpair();
                                    return;
                                }
                                if (status != 422) {
                                    return;
                                }
                            }
                            // Drop the uploaded entries and keep whatever was logged after them
                            // Assumes the first batch.length() entries are still the ones sent.
                            // For example, 500 sent from 700, plus 30 logged during the upload,
                            // leaves 230.
                            synchronized (impressionsLog) {
                                JSONArray all = impressionsLog.lendoExposicoes();
                                JSONArray remaining = new JSONArray();
                                for (int i = batch.length(); i < all.length(); i++) {
                                    remaining.put(all.get(i));
                                }
                                // Rewriting the store file replaces the whole log with the
                                // remainder.
                                FilesKt.writeText((File) impressionsLog.store, remaining.toString(), Charsets.UTF_8);
                            }
                        }
                        return;
                    }
                case 5:
                    this.manager.unpair();
                    return;
                // Stops media and empties the playlist unless the activity is finishing.
                case 6:
                    {
                        MainActivity screen = (MainActivity) this.manager.screen;
                        if (!screen.encerrando) {
                            screen.pararMidia();
                            screen.playlist = Collections.emptyList();
                            screen.temConteudo = false;
                        }
                        return;
                    }
                case 7:
                    {
                        // Without a stored key the device requests a new pairing code. With a key
                        // it checks pairing status instead.
                        if (((SharedPreferences) this.manager.config.store).getString("chave", null) == null) {
                            this.manager.requestPairingCode();
                        } else {
                            this.manager.checkPairingStatus();
                        }
                        return;
                    }
                case 8:
                    this.manager.checkPairingStatus();
                    return;
                // Modes 9 to 19 reuse the same few calls. definirRede(true) matches the failure
                // path of mode 12, and definirRede(false) matches the success path of mode 11.
                case 9:
                    {
                        ((MainActivity) this.manager.screen).definirRede(true);
                        ((MainActivity) this.manager.screen).checkConnection();
                        return;
                    }
                case 10:
                    this.manager.requestPairingCode();
                    return;
                case 11:
                    ((MainActivity) this.manager.screen).definirRede(false);
                    return;
                case 12:
                    ((MainActivity) this.manager.screen).definirRede(true);
                    return;
                case 13:
                    ((MainActivity) this.manager.screen).definirRede(false);
                    return;
                case 14:
                    ((MainActivity) this.manager.screen).definirRede(true);
                    return;
                case 15:
                    this.manager.unpair();
                    return;
                case 16:
                    ((MainActivity) this.manager.screen).definirRede(false);
                    return;
                case 17:
                    this.manager.checkPairingStatus();
                    return;
                case 18:
                    this.manager.checkPairingStatus();
                    return;
                case 19:
                    ((MainActivity) this.manager.screen).definirRede(true);
                    // checkConnection runs here only when no playlist is loaded.
                    if (this.manager.playlist == null) {
                        ((MainActivity) this.manager.screen).checkConnection();
                    }
                    return;
                // Any mode not listed, including 20 and above or a negative value, checks pairing
                // status.
                default:
                    this.manager.checkPairingStatus();
                    return;
            }
        } catch (Throwable thrown) {
            // Checked exceptions such as JSONException pass through as they are instead of being
            // wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged. The
        // return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
