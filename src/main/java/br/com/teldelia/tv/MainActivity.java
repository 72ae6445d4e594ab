/*
 * A full-screen player for photos and videos on a TV. onCreate builds the views and an ExoPlayer,
 * reloads a saved playlist through MediaSyncManager, and then receives updates through the Screen
 * callbacks: applyContent, showCode and definirRede. proximoVideo chooses the next item that
 * passes the failure cooldown, the active flag, the schedule and the downloaded-file checks. It
 * then plays a video through the player or sends a photo to BitmapLoadTask on the executor. If
 * nothing qualifies, it stops playback, shows a notice and retries after 15 seconds.
 * flushItemStats reports the time spent on the current item before every switch, stop and destroy.
 */
package br.com.teldelia.tv;

import api.ApiClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

import app.display.PlaylistContent;
import app.display.PlaylistItem;
import app.display.MenuClickListener;
import app.display.SettingsSaveListener;
import app.display.DialogActionListener;
import app.display.PlaylistRefreshTask;
import app.display.PlayerEventListener;
import app.display.PlaylistTask;
import app.display.BitmapLoadTask;
import app.display.MotorTask;
import app.display.MediaSyncManager;
import app.display.Screen;
import app.display.ImpressionReport;
import app.display.PlaybackCheckTask;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import parser.PlaylistParser;

public final class MainActivity extends Activity implements Screen {
    /**
     * All delayed tasks run on this main-thread handler. proximoVideo and pararMidia remove the
     * three task fields from it, and onDestroy removes everything.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so photo decodes run one at a time in the order they are submitted.
     * onDestroy shuts it down.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public ApiClient config;
    public MediaSyncManager motor;
    public ExoPlayer player;

    public PlayerView video;
    public ImageView imagemA;
    public ImageView imagemB;
    public View telaCodigo;
    public View telaAviso;
    public View seloRede;

    /**
     * Starts empty, so proximoVideo's search loop runs zero times until applyContent supplies a
     * list.
     */
    public List<PlaylistItem> playlist = Collections.emptyList();
    /**
     * Defaults to true, and temConteudo to false. Before the first applyContent, the "TV
     * conectada" notice is therefore the one shown.
     */
    public boolean temPlaylist = true;
    public boolean temConteudo;
    /**
     * Starts at -1, so the first search begins at index 0: ((-1 + 1) % size + size) % size = 0.
     */
    public int indiceAtual = -1;
    /**
     * Maps an item id to the elapsedRealtime of its last failure. proximoVideo skips that item for
     * 300000 ms (5 minutes) afterwards. Entries are overwritten but never removed here.
     */
    public final HashMap<Integer, Long> falhas = new HashMap<>();
    public boolean rodando;
    public boolean encerrando;
    /**
     * Read here only to fill in the count in the "Baixando o conteúdo…" notice.
     */
    public int pendentes;
    public boolean redeVisivel;
    public ImageView fotoAtual;
    public PlaylistItem itemAtualMidia;

    /**
     * Read and cleared by flushItemStats. itemInicio holds the wall-clock start time, in
     * milliseconds, that is paired with it.
     */
    public volatile PlaylistItem itemAtual;
    public long itemInicio;

    /**
     * onPause and onResume change playWhenReady only while this is set. pararMidia resets it to
     * false.
     */
    public boolean wasPlaying;

    /**
     * Incremented on every stop and every item start. The new value goes to BitmapLoadTask for
     * photos and to mediaSessionId for videos.
     */
    public int sessaoId;
    /**
     * Set to the session number each time a video starts, while the two position fields are reset
     * to -1 and 0.
     */
    public int mediaSessionId = -1;
    public long mediaStartPositionMs = -1L;
    public long mediaEndPositionMs = 0L;

    /**
     * Timestamps of recent remote presses, in elapsedRealtime milliseconds, kept only inside a
     * 3-second window.
     */
    public final ArrayList<Long> toques = new ArrayList<>();

    public final PlaylistRefreshTask tentarTask = new PlaylistRefreshTask(this, 0);
    public final PlaylistRefreshTask proximoVideoTask = new PlaylistRefreshTask(this, 1);
    public final PlayerEventListener playerListener = new PlayerEventListener(this);
    public final PlaybackCheckTask reinicioTask = new PlaybackCheckTask(this);

    /**
     * Detaches the drawable before recycling its bitmap. Only a BitmapDrawable whose bitmap is
     * present and not already recycled is recycled.
     */
    public static void recycleImage(ImageView view) {
        Drawable drawable = view.getDrawable();
        BitmapDrawable bitmapDrawable = drawable instanceof BitmapDrawable ? (BitmapDrawable) drawable : null;
        view.setImageDrawable(null);
        if (bitmapDrawable != null) {
            Bitmap bmp = bitmapDrawable.getBitmap();
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
        }
    }

    /**
     * Builds the settings dialog in code and does nothing once encerrando is set. The Salvar
     * button hands the checkbox and the URL field to SettingsSaveListener.
     */
    public final void showSettingsDialog() {
        if (encerrando) return;
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        final EditText campo = new EditText(this);
        campo.setText(config.baseUrl());
        campo.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        campo.setSingleLine(true);
        final CheckBox checkSom = new CheckBox(this);
        checkSom.setText("Som nos vídeos");
        checkSom.setChecked(config.prefs.getBoolean("som", false));
        // listFiles returns null when the directory cannot be listed, and the count then stays 0.
        File[] arquivos = motor.mediaDir.listFiles();
        int cacheCount = 0;
        if (arquivos != null) {
            for (File f : arquivos) {
                String nome = f.getName();
                // partial downloads are not counted
                if (!nome.endsWith(".parcial")) {
                    cacheCount++;
                }
            }
        }
        TextView info = new TextView(this);
        // Free space is divided by 1048576 and truncated to whole megabytes.
        info.setText("Versão 1.0.0 · " + cacheCount + " arquivo(s) na memória · " + (new StatFs(motor.mediaDir.getPath()).getAvailableBytes() / 1048576) + " MB livres");
        int quarto = pad / 2;
        info.setPadding(0, quarto, 0, quarto);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad * 2, pad, pad * 2, 0);
        TextView label = new TextView(this);
        label.setText("Endereço do servidor");
        layout.addView(label);
        layout.addView(campo);
        layout.addView(checkSom);
        layout.addView(info);

        // The overlay-permission button appears only on API 29 and above, and only while that
        // permission is missing.
        if (Build.VERSION.SDK_INT >= 29 && !Settings.canDrawOverlays(this)) {
            Button button1 = new Button(this);
            button1.setText("Permitir abrir sozinho ao ligar a TV");
            button1.setOnClickListener(new MenuClickListener(this, 1));
            layout.addView(button1);
        }
        Button button2 = new Button(this);
        button2.setText("Configurações do Android");
        button2.setOnClickListener(new MenuClickListener(this, 2));
        layout.addView(button2);
        Button button3 = new Button(this);
        button3.setText("Fechar o app");
        button3.setOnClickListener(new MenuClickListener(this, 3));
        layout.addView(button3);

        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("Ajustes da TV")
                .setView(layout)
                .setPositiveButton("Salvar", new SettingsSaveListener(this, checkSom, campo))
                .setNeutralButton("Desconectar", new DialogActionListener(this, 0))
                .setNegativeButton("Fechar", null)
                .show();
    }

    public final void atualizarSeloRede() {
        // The badge shows only when the network flag is set and media is playing.
        seloRede.setVisibility(redeVisivel && rodando ? View.VISIBLE : View.GONE);
    }

    /**
     * The offline notice is shown only when nothing is playing and the pairing-code screen is
     * hidden.
     */
    public final void checkConnection() {
        if (encerrando || rodando || telaCodigo.getVisibility() == View.VISIBLE) return;
        mostrarAviso("Sem conexão com o servidor", "Confira a internet desta TV. Tentando de novo…");
    }

    /**
     * With a single-item playlist, the failed item is skipped, no item is found, and the notice
     * appears with a retry 15 seconds later. If its file exists, that notice is "Nada programado
     * para agora".
     */
    public final void markItemFailed(PlaylistItem item) {
        falhas.put(item.id, SystemClock.elapsedRealtime());
        proximoVideo();
    }

    /**
     * Falls back to a fixed brand title when the "marca" preference is absent.
     */
    public final void mostrarAviso(final String titulo, final String corpo) {
        TextView marca = (TextView) findViewById(R.id.marca);
        String brand = config.prefs.getString("marca", null);
        marca.setText(brand == null ? "Mídia Indoor" : brand);
        ((TextView) findViewById(R.id.titulo)).setText(titulo);
        ((TextView) findViewById(R.id.corpo)).setText(corpo);
        telaAviso.setVisibility(View.VISIBLE);
    }

    public final void showCode(final String codigo, final String painel, final String texto) {
        if (encerrando) return;
        pararMidia();
        ((TextView) findViewById(R.id.instrucao)).setText(texto);
        ((TextView) findViewById(R.id.painel)).setText(getString(R.string.painel_endereco, StringsKt.removePrefix(StringsKt.removePrefix(painel, "https://"), "http://")));
        ((TextView) findViewById(R.id.codigo)).setText(codigo);
        ((TextView) findViewById(R.id.versao)).setText(getString(R.string.versao_app, "1.0.0"));
        telaAviso.setVisibility(View.GONE);
        telaCodigo.setVisibility(View.VISIBLE);
    }

    /**
     * Only stores the content while something is playing. The new list takes effect at the next
     * proximoVideo call.
     */
    public final void applyContent(final PlaylistContent conteudo) {
        if (encerrando) return;
        playlist = conteudo.items;
        temPlaylist = conteudo.hasPlaylist;
        temConteudo = true;
        if (rodando) return;
        proximoVideo();
    }

    /**
     * Bumping sessaoId and removing the pending tasks come before flushItemStats, so the segment
     * is closed before rodando turns false and the player stops.
     */
    public final void pararMidia() {
        sessaoId++;
        mainHandler.removeCallbacks(tentarTask);
        mainHandler.removeCallbacks(reinicioTask);
        mainHandler.removeCallbacks(proximoVideoTask);
        flushItemStats();
        rodando = false;
        player.stop();
        // empty the player's media list
        player.clearMediaItems();
        wasPlaying = false;
        for (ImageView view : Arrays.asList(imagemA, imagemB)) {
            view.animate().cancel();
            view.setAlpha(0.0f);
            recycleImage(view);
        }
        fotoAtual = null;
        atualizarSeloRede();
    }

    /**
     * Clears all pending tasks and closes the current segment before choosing. It returns early
     * after starting an item or after scheduling a retry.
     */
    public final void proximoVideo() {
        mainHandler.removeCallbacks(tentarTask);
        mainHandler.removeCallbacks(reinicioTask);
        mainHandler.removeCallbacks(proximoVideoTask);
        flushItemStats();
        if (!encerrando && telaCodigo.getVisibility() != View.VISIBLE) {
            // schedules are only honoured when the clock can be trusted
            boolean usarAgenda = motor.timeSynced || System.currentTimeMillis() > 1788000000000L;
            long serverTimeOffset = motor.serverTimeOffset;
            int timeZoneOffset = motor.timeZoneOffset;
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // The Calendar is in UTC but set to device time plus the server offset plus the zone
            // offset in minutes. Its fields then read as the screen's local wall time; an offset
            // of -180, for example, moves the clock back 3 hours.
            calendar.setTimeInMillis(timeZoneOffset * 60000L + (System.currentTimeMillis() + serverTimeOffset));
            String dateStr = String.format(Locale.US, "%04d-%02d-%02d",
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH));
            // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. Adding 5 and taking mod 7 maps
            // Monday (2) to 0 and Sunday (1) to 6.
            int day = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            String timeStr = String.format(Locale.US, "%02d:%02d",
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE));
            // '1' = Monday ... '7' = Sunday
            char weekday = (char) ('1' + day);
            long elapsedRealtime = SystemClock.elapsedRealtime();
            int size = playlist.size();
            int escolhido = -1;
            // look for the next playable item after the current one
            for (int passo = 1; passo <= size; passo++) {
                // The double modulo keeps the index non-negative. When passo equals size the
                // search comes back to the current item, so a lone eligible item replays itself.
                int idx = ((indiceAtual + passo) % size + size) % size;
                PlaylistItem candidato = playlist.get(idx);
                Long ultimaFalha = falhas.get(candidato.id);
                if ((ultimaFalha != null && elapsedRealtime - ultimaFalha <= 300000L) || !candidato.active) {
                    continue;
                }
                if (usarAgenda) {
                    String startDate = candidato.startDate;
                    // Dates in "yyyy-MM-dd" compare correctly as strings. Both bounds are
                    // inclusive, so an item with endDate 2024-05-10 still plays on that day.
                    if (startDate != null && dateStr.compareTo(startDate) < 0) {
                        continue;
                    }
                    String endDate = candidato.endDate;
                    if (endDate != null && dateStr.compareTo(endDate) > 0) {
                        continue;
                    }
                    String weekdays = candidato.days;
                    // A null or empty days string allows every day. Otherwise the weekday digit
                    // must appear in it.
                    if (weekdays != null && weekdays.length() > 0 && weekdays.indexOf(weekday, 0) < 0) {
                        continue;
                    }
                    String fim = candidato.endTime;
                    String inicio = candidato.startTime;
                    // A missing start defaults to "00:00" and a missing end to "24:00". For
                    // 08:00–18:00, 18:00 itself is outside the range. For 22:00–06:00, 23:10 is
                    // inside, because it is not both before 22:00 and at or after 06:00. Equal
                    // start and end is never outside.
                    if (inicio != null || fim != null) {
                        if (inicio == null) {
                            inicio = "00:00";
                        }
                        if (fim == null) {
                            fim = "24:00";
                        }
                        // a range whose start is not before its end runs past midnight
                        boolean foraDoHorario = inicio.compareTo(fim) < 0
                                ? timeStr.compareTo(inicio) < 0 || timeStr.compareTo(fim) >= 0
                                : timeStr.compareTo(inicio) < 0 && timeStr.compareTo(fim) >= 0;
                        if (foraDoHorario) {
                            continue;
                        }
                    }
                }
                // Only an item whose file is already downloaded can be chosen. An eligible item
                // that is still downloading is passed over.
                if (motor.mediaFile(candidato).exists()) {
                    escolhido = idx;
                    break;
                }
            }
            if (escolhido < 0) {
                pararMidia();
                boolean faltaBaixar = false;
                for (PlaylistItem pendente : playlist) {
                    if (pendente.active && !motor.mediaFile(pendente).exists()) {
                        faltaBaixar = true;
                        break;
                    }
                }
                // The notices are checked in this priority order. "Nada programado" remains when
                // every active file exists but no item passed the filters.
                if (!temConteudo) {
                    mostrarAviso("TV conectada", "Buscando a playlist desta TV…");
                } else if (!temPlaylist) {
                    mostrarAviso("Esta TV está sem playlist", "No painel, em TVs, escolha a playlist desta TV.");
                } else if (playlist.isEmpty()) {
                    mostrarAviso("Playlist vazia", "Coloque fotos ou vídeos na playlist desta TV pelo painel.");
                } else if (faltaBaixar) {
                    mostrarAviso("Baixando o conteúdo…", "Faltam " + pendentes + " arquivo(s). A TV começa sozinha quando o primeiro chegar.");
                } else {
                    mostrarAviso("Nada programado para agora", "As mídias desta TV têm agenda e nenhuma está no horário.");
                }
                mainHandler.postDelayed(tentarTask, 15000L);
                return;
            }
            indiceAtual = escolhido;
            telaAviso.setVisibility(View.GONE);
            PlaylistItem item = playlist.get(escolhido);
            rodando = true;
            // The new session number is stored before playback starts.
            int sessao = sessaoId + 1;
            sessaoId = sessao;
            if ("video".equals(item.type)) {
                itemAtualMidia = item;
                mediaSessionId = sessao;
                mediaStartPositionMs = -1L;
                mediaEndPositionMs = 0L;
                // The volume is read from the "som" preference on every video, so a change made in
                // the dialog applies from the next video.
                player.setVolume(config.prefs.getBoolean("som", false) ? 1.0f : 0.0f);
                Uri uri = Uri.fromFile(motor.mediaFile(item));
                // build a media item for the local file
                androidx.media3.common.MediaItem mediaItem = androidx.media3.common.MediaItem.fromUri(uri);
                // replace the player's media list with it
                player.setMediaItem(mediaItem);
                player.prepare();
                player.setPlayWhenReady(true);
                // Posted 30 seconds after the video starts, and cancelled by the next proximoVideo
                // or pararMidia call.
                mainHandler.postDelayed(proximoVideoTask, 30000L);
            } else {
                File file = motor.mediaFile(item);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
                // Math.max guards against a reported size of zero before the real screen size is
                // passed to the decoder.
                int largura = Math.max(1, displayMetrics.widthPixels);
                int altura = Math.max(1, displayMetrics.heightPixels);
                // The photo is decoded off the main thread and tagged with this session number and
                // item.
                executor.execute(new BitmapLoadTask(this, file, largura, altura, sessao, item));
            }
            return;
        }
        // Reached when closing or while the pairing screen is showing; it only marks playback as
        // stopped.
        rodando = false;
    }

    /**
     * A segment shorter than 1000 ms is dropped. A 4500 ms segment is reported with its start
     * shifted by serverTimeOffset and a duration of 4500.
     */
    public final void flushItemStats() {
        PlaylistItem item = this.itemAtual;
        if (item == null) return;
        long agora = System.currentTimeMillis();
        long inicio = this.itemInicio;
        long segmentDuration = agora - inicio;
        if (segmentDuration >= 1000L) {
            ImpressionReport report = new ImpressionReport(motor, item.id, inicio + motor.serverTimeOffset, segmentDuration);
            // Reports are not queued once the motor is stopped.
            if (!motor.stopped) {
                try {
                    motor.scheduler.execute(report);
                } catch (RejectedExecutionException ignored) {
                    // the scheduler is already shut down
                }
            }
        }
        // Cleared in every case after a non-null item, so a segment is never reported twice.
        this.itemAtual = null;
    }

    /**
     * Ignored while closing. The badge itself still depends on rodando.
     */
    public final void definirRede(boolean ok) {
        if (encerrando) return;
        redeVisivel = ok;
        atualizarSeloRede();
    }

    /**
     * Records a press and keeps only the presses from the last 3000 ms, compacting the list in
     * place. With presses at 1000, 2000, 2500 and 3500 ms, the fifth one must arrive before 4000
     * ms to open the dialog.
     */
    public final void registrarToqueControle() {
        long agora = SystemClock.elapsedRealtime();
        toques.add(agora);
        // drop taps older than 3 seconds, keeping the order of the rest
        int mantidos = 0;
        for (int i = 0; i < toques.size(); i++) {
            Long toque = toques.get(i);
            if (agora - toque <= 3000L) {
                if (mantidos != i) {
                    toques.set(mantidos, toque);
                }
                mantidos++;
            }
        }
        // Removing from the end avoids shifting the elements that are kept.
        for (int i = toques.size() - 1; i >= mantidos; i--) {
            toques.remove(i);
        }
        // five taps within 3 seconds open the settings
        if (toques.size() >= 5) {
            toques.clear();
            showSettingsDialog();
        }
    }

    /**
     * config must exist before the volume is set and the motor is built. A saved playlist is read
     * only when the "chave" preference is present.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The same flags are reapplied in onResume and on regaining focus.
        getWindow().getDecorView().setSystemUiVisibility(5894);
        config = new ApiClient(this);
        video = (PlayerView) findViewById(R.id.video);
        imagemA = (ImageView) findViewById(R.id.imagemA);
        imagemB = (ImageView) findViewById(R.id.imagemB);
        telaCodigo = findViewById(R.id.telaCodigo);
        telaAviso = findViewById(R.id.telaAviso);
        seloRede = findViewById(R.id.seloRede);
        player = new ExoPlayer.Builder(this).build();
        player.setVolume(config.prefs.getBoolean("som", false) ? 1.0f : 0.0f);
        player.addListener(playerListener);
        video.setPlayer(player);
        findViewById(R.id.areaToque).setOnClickListener(new MenuClickListener(this, 0));
        motor = new MediaSyncManager(getApplicationContext(), config, this);
        PlaylistContent salvo = null;
        try {
            if (config.prefs.getString("chave", null) != null) {
                File arquivo = motor.playlistFile;
                if (arquivo.exists()) {
                    String json = FilesKt.readText(arquivo, Charsets.UTF_8);
                    PlaylistContent lido = PlaylistParser.parse(new JSONObject(json));
                    // Rebuilds the saved content with its fourth field set to null.
                    salvo = new PlaylistContent(lido.version, lido.hasPlaylist, lido.items, null, lido.timezoneOffsetMin);
                }
            }
        } catch (Exception e) {
            // an unreadable saved playlist is ignored
        }
        // The saved copy goes to the motor and is posted to the main thread before the first motor
        // task is scheduled with zero delay.
        if (salvo != null) {
            motor.playlist = salvo;
            motor.postToMain(new PlaylistTask(motor, salvo, 0));
        }
        motor.scheduleDelayed(0L, new MotorTask(motor, 7));
    }

    /**
     * encerrando is set first, so callbacks arriving during teardown return early. flushItemStats
     * runs before the scheduler shuts down, so the last report can still be queued.
     */
    @Override
    public final void onDestroy() {
        encerrando = true;
        mainHandler.removeCallbacksAndMessages(null);
        flushItemStats();
        motor.stopped = true;
        motor.scheduler.shutdown();
        motor.downloadExecutor.shutdownNow();
        // release the player
        player.release();
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * MENU and SETTINGS open the dialog. BACK is consumed without action, so the activity is not
     * closed. Center and Enter count toward the five-press gesture, and all other keys fall
     * through to the default handling.
     */
    @Override
    public final boolean onKeyDown(int keyCode, final KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_MENU) {
            if (keyCode != KeyEvent.KEYCODE_SETTINGS) {
                if (keyCode != KeyEvent.KEYCODE_BACK) {
                    if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER) {
                        return super.onKeyDown(keyCode, event);
                    }
                    registrarToqueControle();
                }
                return true;
            }
        }
        showSettingsDialog();
        return true;
    }

    /**
     * Pauses only if a video was playing, so onResume resumes only that case.
     */
    @Override
    public final void onPause() {
        super.onPause();
        if (wasPlaying) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        getWindow().getDecorView().setSystemUiVisibility(5894);
        if (wasPlaying) {
            player.setPlayWhenReady(true);
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(5894);
        }
    }
}
