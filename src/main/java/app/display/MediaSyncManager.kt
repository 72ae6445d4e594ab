/*
 * Keeps a display device paired with a server, fetches its playlist and downloads the listed media
 * into app-internal storage. checkPairingStatus drives pairing: an unpaired device gets a code
 * shown and a later check, while the first paired response starts three periodic jobs on the
 * single-threaded scheduler. syncPlaylist fetches with the current version as an ETag, persists
 * and publishes a new playlist, removes files it no longer lists and hands downloadMedia to a
 * separate single-thread executor, guarded by downloadScheduled. A 401 from either call goes
 * through unpair, which clears the key and asks for a new pairing code.
 */
package app.display

import api.ApiClient
import parser.PlaylistParser
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

class MediaSyncManager(val context: Context, @JvmField val config: ApiClient, @JvmField val screen: Screen) {
    @JvmField val apiClient = ApiClient(config)
    val mainHandler = Handler(Looper.getMainLooper())
    // On shutdown, tasks already due (the last impression) still run; later and periodic ones are dropped.
    @JvmField val scheduler = ScheduledThreadPoolExecutor(1).apply { executeExistingDelayedTasksAfterShutdownPolicy = false }
    @JvmField val downloadExecutor = Executors.newSingleThreadExecutor()
    /**
     * Holds the periodic jobs started on pairing so unpair can cancel them; cancel(false) lets a
     * run already in progress finish.
     */
    val scheduledTasks = mutableListOf<ScheduledFuture<*>>()

    // O diretório de mídia, a playlist e o registro de exibições residem no armazenamento interno do app.
    @JvmField val mediaDir = File(context.filesDir, "midia").apply { mkdirs() }
    @JvmField val playlistFile = File(context.filesDir, "playlist.json")
    @JvmField val impressionsLog = ApiClient(File(context.filesDir, "exibicoes.json"))

    @Volatile var paired = false          // servidor confirmou o pareamento
    @Volatile @JvmField var playlist: PlaylistContent? = null
    @Volatile @JvmField var serverTimeOffset = 0L   // hora do servidor menos a hora do relógio local, em ms
    @Volatile @JvmField var timeZoneOffset = -180   // min; fuso do painel
    @Volatile @JvmField var timeSynced = false      // o servidor já informou a hora?
    /**
     * Set before the download loop is submitted and cleared when it ends or is rejected, so
     * repeated syncs do not queue extra loops.
     */
    @Volatile var downloadScheduled = false
    /**
     * Recomputed at the start of each pass of downloadMedia.
     */
    @Volatile @JvmField var pendingDownloads = 0    // mídias que faltam baixar
    @Volatile @JvmField var stopped = false

    fun deviceInfo(): JSONObject {
        // Enviado com o pedido de pareamento.
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        context.getSystemService(Context.WINDOW_SERVICE).let {
            (it as WindowManager).defaultDisplay.getRealMetrics(metrics)
        }
        return JSONObject()
            .put("app", "android")
            .put("versao", "1.0.0")
            .put("tela", "${metrics.widthPixels}x${metrics.heightPixels}")
            .put("aparelho", "${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE})".take(120))
    }

    // Agenda a ação no executor, salvo se o gerenciador já parou.
    fun scheduleDelayed(delayMs: Long, action: () -> Unit) {
        // Once stopped, calls are dropped instead of reaching the scheduler.
        if (stopped) return
        try {
            // A rejection after the scheduler has shut down is swallowed, so the action is
            // silently lost.
            scheduler.schedule(Runnable(action), delayMs, TimeUnit.MILLISECONDS)
        } catch (ignored: RejectedExecutionException) {}
    }

    // Executa a ação na thread principal.
    fun postToMain(action: () -> Unit) {
        if (!stopped) {
            // stopped is checked again when the action runs, so work queued before a stop is
            // skipped.
            mainHandler.post { if (!stopped) action() }
        }
    }

    // --- estado de pareamento ----------------------------------------------

    // Verifica o estado do pareamento no servidor.
    fun checkPairingStatus() {
        val response = try {
            apiClient.request("GET", "/api/dispositivo/estado")
        } catch (e: IOException) {
            // No status is handled on a network failure; a task is posted to the main thread and a
            // retry task is scheduled for 15 seconds later.
            postToMain(MotorTask(this, 19))
            scheduleDelayed(15_000, MotorTask(this, 20))
            return
        }
        // Reached for any HTTP status, as long as a response arrived.
        postToMain(MotorTask(this, 16))
        when (response.code) {
            200 -> {
                val json = JSONObject(response.body)
                // An empty or absent brand leaves the stored value untouched.
                json.optString("marca").takeIf { it.isNotEmpty() }
                    ?.let { config.prefs.edit().putString("marca", it).apply() }
                if (!json.optBoolean("pareado")) {
                    val codigo = json.getString("codigo")
                    val painel = json.optString("painel").ifEmpty { config.baseUrl() }
                    postToMain(PairingTask(this, codigo, painel, 1))
                    scheduleDelayed(4_000, MotorTask(this, 17))
                } else if (!paired) {
                    paired = true
                    postToMain(MotorTask(this, 1))
                    try {
                        // Fixed delay: the first job runs at once then every 60 s, the second
                        // after 2 s then every 30 s, the third after 20 s then every 60 s, each
                        // counted from the end of the previous run.
                        scheduledTasks += scheduler.scheduleWithFixedDelay(
                            Runnable(MotorTask(this, 2)), 0, 60, TimeUnit.SECONDS)
                        scheduledTasks += scheduler.scheduleWithFixedDelay(
                            Runnable(MotorTask(this, 3)), 2, 30, TimeUnit.SECONDS)
                        scheduledTasks += scheduler.scheduleWithFixedDelay(
                            Runnable(MotorTask(this, 4)), 20, 60, TimeUnit.SECONDS)
                    } catch (ignored: RejectedExecutionException) {}
                }
            }
            // A chave foi revogada no servidor: limpa e volta ao estado sem pareamento.
            401 -> unpair()
            else -> scheduleDelayed(15_000, MotorTask(this, 18))
        }
    }

    fun requestPairingCode() {
        try {
            val payload = JSONObject().put("info", deviceInfo())
            val response = apiClient.request("POST", "/api/dispositivo/parear", payload)
            // Turns any non-200 status into the same retry path as a network error.
            if (response.code != 200) throw IOException("HTTP ${response.code}")
            val json = JSONObject(response.body)
            val chave = json.getString("chave")
            // The key is saved before the code is read, so a response missing the code still
            // stores the key while taking the retry path.
            config.prefs.edit().putString("chave", chave).apply()
            json.optString("marca").takeIf { it.isNotEmpty() }
                ?.let { config.prefs.edit().putString("marca", it).apply() }
            val codigo = json.getString("codigo")
            val painel = json.optString("painel").ifEmpty { config.baseUrl() }
            postToMain(PairingTask(this, codigo, painel, 0))
            scheduleDelayed(4_000, MotorTask(this, 8))
        } catch (e: Exception) {
            Log.w("MidiaIndoor", "pedir código", e)
            postToMain(MotorTask(this, 9))
            scheduleDelayed(15_000, MotorTask(this, 10))
        }
    }

    fun unpair() {
        // Runs synchronously on the calling thread, ending with a blocking request for a new
        // pairing code.
        config.prefs.edit().putString("chave", null).apply()
        scheduledTasks.forEach { it.cancel(false) }
        scheduledTasks.clear()
        paired = false
        playlist = null
        playlistFile.delete()
        postToMain(MotorTask(this, 6))
        requestPairingCode()
    }

    // --- sincronização ---------------------------------------------------------

    // Baixa uma playlist nova ou uma revisada.
    fun syncPlaylist() {
        val response = try {
            // Without a playlist no If-None-Match is sent, so the server has to return the full
            // playlist rather than 304.
            val etag = playlist?.version?.let { "\"$it\"" }
            apiClient.request("GET", "/api/dispositivo/playlist", ifNoneMatch = etag)
        } catch (e: IOException) {
            postToMain(MotorTask(this, 14))
            return
        }
        postToMain(MotorTask(this, 13))
        when (response.code) {
            200 -> {
                val json = JSONObject(response.body)
                val parsed = PlaylistParser.parse(json)
                // Example: nowMs 1,000,500 read while the local clock says 1,000,000 gives an
                // offset of 500 ms.
                parsed.nowMs?.let { serverTimeOffset = it - System.currentTimeMillis(); timeSynced = true }
                parsed.timezoneOffsetMin?.let { timeZoneOffset = it }
                // The raw JSON is written to disk before the in-memory playlist is replaced.
                playlistFile.writeText(json.toString())
                playlist = parsed
                postToMain(PlaylistTask(this, parsed, 1))
                // Suffix removal keeps a partial download of a still-listed file so it can resume;
                // files of dropped items and their partials are deleted.
                val keep = parsed.items.map { it.fileName }.toSet()
                mediaDir.listFiles()?.forEach { file ->
                    if (file.name.removeSuffix(".parcial") !in keep) file.delete()
                }
            }
            // 304 still falls through to the download step, so missing files are retried against
            // the current playlist.
            304 -> {}                                    // nada mudou
            401 -> {                                     // chave revogada
                unpair()
                return
            }
            else -> return
        }
        if (!downloadScheduled) {
            downloadScheduled = true
            try {
                downloadExecutor.execute {
                    try {
                        downloadMedia()
                    } finally {
                        // Resets the flag even if downloadMedia throws.
                        downloadScheduled = false
                    }
                }
            } catch (ignored: RejectedExecutionException) {
                // Reset here too, so a later sync can submit again.
                downloadScheduled = false
            }
        }
    }

    // Baixa os arquivos faltantes, com retomada.
    fun downloadMedia() {
        // Each pass rebuilds the missing list; passes repeat while something was downloaded or the
        // playlist was replaced mid-pass.
        while (!stopped) {
            val current = playlist ?: return          // sem playlist, nada a baixar
            val missing = current.items
                .filter { !mediaFile(it).exists() }
                .distinctBy { it.fileName }
            pendingDownloads = missing.size
            postToMain(PlaylistTask(this, missing, 2))
            if (missing.isEmpty()) return
            var baixouAlgo = false
            for (item in missing) {
                // A replaced playlist ends this pass early, and the outer loop restarts against
                // the new one.
                if (stopped || playlist !== current) break
                // Example: a 50 MB item needs 250 MB free; an item with no size needs 200 MB.
                val reserva = (item.size ?: 0L) + 200L * 1024 * 1024
                if (StatFs(mediaDir.path).availableBytes < reserva) {
                    Log.w("MidiaIndoor", "sem espaço para ${item.name}")
                    continue
                }
                val destino = mediaFile(item)
                // Rejects names whose canonical path leaves mediaDir, such as ones using "..".
                if (!isInsideMediaDir(destino)) {
                    Log.w("MidiaIndoor", "nome de arquivo inválido: ${item.fileName}")
                    continue
                }
                if (downloadItem(item, destino)) {
                    baixouAlgo = true
                    postToMain(MotorTask(this, 0))
                }
            }
            // Stops after a pass with no success on an unchanged playlist; otherwise another pass
            // picks up what is still missing.
            if (!baixouAlgo && playlist === current) return       // evita um laço infinito se todos os downloads falharem
        }
    }

    private fun downloadItem(item: PlaylistItem, destino: File): Boolean {
        // Bytes accumulate in a ".parcial" file that is renamed only once complete, so
        // mediaFile(item).exists() means a finished download.
        val parcial = File(destino.parentFile, destino.name + ".parcial")
        val resumeFrom = if (parcial.exists()) parcial.length() else 0L
        val connection = URL(config.baseUrl() + item.url).openConnection() as HttpURLConnection
        return try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 60_000
            if (resumeFrom > 0) connection.setRequestProperty("Range", "bytes=$resumeFrom-")
            val code = connection.responseCode
            // Appends only if the server honoured the Range; a 200 to a resume request rewrites
            // the partial from the start.
            val append = code == 206 && resumeFrom > 0
            if (code != 200 && !append) {
                if (code == 416) parcial.delete()     // intervalo inválido: descarta o parcial
                return false
            }
            connection.inputStream.use { input ->
                FileOutputStream(parcial, append).use { output -> input.copyTo(output, 65_536) }
            }
            // A short file is kept to resume next time; a file longer than the expected size
            // cannot match and is deleted.
            item.size?.takeIf { it > 0 }?.let { tamanho ->
                if (parcial.length() != tamanho) {
                    if (parcial.length() > tamanho) parcial.delete()   // arquivo incompatível
                    return false
                }
            }
            // The rename result is the method's result.
            parcial.renameTo(destino)
        } catch (e: IOException) {
            false
        } finally {
            connection.disconnect()
        }
    }

    fun mediaFile(item: PlaylistItem) = File(mediaDir, item.fileName)

    private fun isInsideMediaDir(file: File): Boolean = try {
        // The separator keeps a sibling such as "midia2" from passing the prefix test.
        file.canonicalPath.startsWith(mediaDir.canonicalPath + File.separator)
    } catch (e: IOException) {
        false
    }
}
