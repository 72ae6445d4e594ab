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
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.Charsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One unit of work for MediaSyncManager, chosen by mode. Modes 5 and 15 unpair. Modes 11, 13 and
 * 16 mark online, and 12 and 14 mark offline. Modes 8, 17, 18 and any unknown mode check pairing
 * status. Checked exceptions such as JSONException are rethrown unchanged.
 */
public final class MotorTask extends Lambda<Unit> implements Function0<Unit> {
    public final int mode;
    public final MediaSyncManager manager;

    public MotorTask(MediaSyncManager motoesincronizacao, int i2) {
        super(0);
        this.mode = i2;
        this.manager = motoesincronizacao;
    }

    @Override
    public final Unit invoke() {
        a();
        return Unit.INSTANCE;
    }

    public final void a() {
        try {
            switch (this.mode) {
                case 0:
                    {
                        MainActivity screen = (MainActivity) this.manager.screen;
                        // Starts playback only when nothing is running, so repeated scheduling
                        // does not restart the current item.
                        if (!screen.encerrando && !screen.rodando) {
                            screen.proximoVideo();
                        }
                        return;
                    }
                case 1:
                    {
                        MainActivity screen = (MainActivity) this.manager.screen;
                        if (!screen.encerrando) {
                            View codeScreen = screen.telaCodigo;
                            if (codeScreen == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("telaCodigo");
                                throw null;
                            }
                            // 8 is View.GONE, which hides the code screen and frees its layout
                            // space.
                            codeScreen.setVisibility(8);
                            if (!screen.rodando) {
                                screen.proximoVideo();
                            }
                        }
                        return;
                    }
                case 2:
                    this.manager.syncPlaylist();
                    return;
                case 3:
                    {
                        MediaSyncManager motoesincronizacao = this.manager;
                        JSONObject jsonObject = motoesincronizacao.deviceInfo();
                        PlaylistItem current = ((MainActivity) motoesincronizacao.screen).itemAtual;
                        // Free space is sent in MiB, bytes / 1048576. For example, 5368709120
                        // bytes gives 5120. item_atual is null when nothing has been shown yet.
                        JSONObject putjsonObject = jsonObject.put("item_atual", current != null ? current.name : null)
                                .put("espaco_livre_mb", new StatFs(motoesincronizacao.mediaDir.getPath()).getAvailableBytes() / 1048576)
                                .put("baixando", motoesincronizacao.pendingDownloads);
                        ApiResponse response;
                        try {
                            response = motoesincronizacao.apiClient.request("POST", "/api/dispositivo/ping", putjsonObject, null);
                        } catch (IOException e) {
                            motoesincronizacao.postToMain(new MotorTask(motoesincronizacao, 12));
                            return;
                        }
                        motoesincronizacao.postToMain(new MotorTask(motoesincronizacao, 11));
                        int status = response.code;
                        // A 401 on ping unpairs the device.
                        if (status == 401) {
                            motoesincronizacao.unpair();
                        } else if (status == 200) {
                            JSONObject jsonObject2 = new JSONObject((String) response.body);
                            if (jsonObject2.has("agora_ms")) {
                                // The offset is server time minus device time. For example,
                                // agora_ms 1000500 against a device clock of 1000000 gives 500.
                                motoesincronizacao.serverTimeOffset = jsonObject2.getLong("agora_ms") - System.currentTimeMillis();
                                motoesincronizacao.timeSynced = true;
                            }
                            if (jsonObject2.has("fuso_offset_min")) {
                                motoesincronizacao.timeZoneOffset = jsonObject2.getInt("fuso_offset_min");
                            }
                            String version = jsonObject2.optString("versao_playlist");
                            Intrinsics.checkNotNull(version);
                            // optString returns an empty string for a missing version, and that
                            // case starts no sync. A different version, or no content yet,
                            // triggers a playlist sync.
                            if (version.length() > 0) {
                                PlaylistContent content = motoesincronizacao.playlist;
                                if (!version.equals(content != null ? content.version : null)) {
                                    motoesincronizacao.syncPlaylist();
                                }
                            }
                        }
                        return;
                    }
                case 4:
                    {
                        MediaSyncManager motoesincronizacao2 = this.manager;
                        ApiClient impressionsLog = motoesincronizacao2.impressionsLog;
                        JSONArray batch;
                        // The batch is copied under the log's lock and holds at most 500 entries.
                        // Anything beyond waits for a later upload.
                        synchronized (impressionsLog) {
                            JSONArray jSONArray = impressionsLog.lendoExposicoes();
                            batch = new JSONArray();
                            int min = Math.min(500, jSONArray.length());
                            for (int i5 = 0; i5 < min; i5++) {
                                batch.put(jSONArray.get(i5));
                            }
                        }
                        if (batch.length() != 0) {
                            ApiResponse response;
                            try {
                                response = motoesincronizacao2.apiClient.request("POST", "/api/dispositivo/exibicoes", new JSONObject().put("itens", batch), null);
                            } catch (IOException e) {
                                return;
                            }
                            int status = response.code;
                            // 422 is handled like 200: the sent entries are dropped, not retried.
                            // Network errors and any other status keep them for the next attempt,
                            // and 401 also unpairs.
                            if (status != 200) {
                                if (status == 401) {
                                    motoesincronizacao2.unpair();
                                    return;
                                }
                                if (status != 422) {
                                    return;
                                }
                            }
                            // Drop the uploaded entries and keep whatever was logged after them
                            ApiClient log = motoesincronizacao2.impressionsLog;
                            // Assumes the first batch.length() entries are still the ones sent.
                            // For example, 500 sent from 700, plus 30 logged during the upload,
                            // leaves 230.
                            int length = batch.length();
                            synchronized (log) {
                                JSONArray all = log.lendoExposicoes();
                                JSONArray remaining = new JSONArray();
                                int length2 = all.length();
                                for (; length < length2; length++) {
                                    remaining.put(all.get(length));
                                }
                                File file = (File) log.store;
                                String text = remaining.toString();
                                Intrinsics.checkNotNullExpressionValue(text, "toString(...)");
                                FilesKt.writeText(file, text, Charsets.UTF_8);
                            }
                        }
                        return;
                    }
                case 5:
                    this.manager.unpair();
                    return;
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
                        MediaSyncManager motoesincronizacao3 = this.manager;
                        // Without a stored "chave" a new pairing code is requested; otherwise the
                        // existing pairing is checked.
                        if (((SharedPreferences) motoesincronizacao3.config.store).getString("chave", null) == null) {
                            motoesincronizacao3.requestPairingCode();
                        } else {
                            motoesincronizacao3.checkPairingStatus();
                        }
                        return;
                    }
                case 8:
                    this.manager.checkPairingStatus();
                    return;
                case 9:
                    {
                        MediaSyncManager motoesincronizacao4 = this.manager;
                        ((MainActivity) motoesincronizacao4.screen).definirRede(true);
                        ((MainActivity) motoesincronizacao4.screen).checkConnection();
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
                    // The connection is re-checked only when no content is loaded. With content,
                    // playback continues offline.
                    if (this.manager.playlist == null) {
                        ((MainActivity) this.manager.screen).checkConnection();
                    }
                    return;
                default:
                    this.manager.checkPairingStatus();
                    return;
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw keyword only satisfies the compiler.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
