/*
 * Handles uncaught exceptions by logging the crash, recording its time in private preferences and,
 * unless crashes are too frequent, scheduling MainActivity to start again a few seconds later,
 * then killing the process. The crash history is a comma-separated list of millisecond timestamps
 * that is pruned to a ten-minute window on every crash, which limits how often the app relaunches
 * itself.
 */
package app.display

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Process
import android.util.Log
import br.com.teldelia.tv.App
import br.com.teldelia.tv.MainActivity
import kotlin.system.exitProcess

class CrashHandler(val app: App) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, e: Throwable) {
        try {
            Log.e("MidiaIndoor", "o app caiu", e)
            val prefs = app.getSharedPreferences("mi_quedas", Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            // The empty default splits into one empty token that toLongOrNull drops, so the first
            // crash produces a list holding only now.
            val recent = prefs.getString("quedas", "").orEmpty()
                .split(',').mapNotNull { it.toLongOrNull() }
                .filter { now - it < 600_000 } + now // armazena em milissegundos
            // commit writes synchronously because the process is killed right after, and an
            // asynchronous apply could be lost.
            prefs.edit().putString("quedas", recent.joinToString(",")).commit()
            // The count includes this crash, so five earlier crashes within 600,000 ms make six
            // entries and no relaunch is scheduled.
            if (recent.size <= 5) {
                val resume = Intent(app, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                // FLAG_CANCEL_CURRENT cancels any earlier pending intent with request code 1
                // before this one is created.
                val pending = PendingIntent.getActivity(
                    app, 1, resume,
                    PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                (app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
                    .set(AlarmManager.RTC, now + 3_000, pending)
            }
        } catch (e: Throwable) {
            // O relançamento do app aqui não pode impedir o processo de encerrar.
        }
        // Runs whether the bookkeeping above succeeded or failed; exitProcess is reached only if
        // killProcess returns.
        Process.killProcess(Process.myPid())
        exitProcess(10)
    }
}
