/*
 * Checks the restart policy of the crash handler that App installs. A crash adds its time to the
 * "quedas" list in the "mi_quedas" preferences and schedules MainActivity to open 3 s later. The
 * next crash, the sixth within ten minutes, schedules nothing. The handler ends the process, so
 * each crash runs under a security manager that turns the exit into an exception.
 */
package br.com.teldelia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.SharedPreferences;
import java.security.Permission;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    @After
    public void permiteSair() {
        // Removes the blocking manager after each test so the test runner itself can exit.
        System.setSecurityManager(null);
    }

    // the handler ends the process; a security manager stops the exit
    private static void cair() {
        // checkPermission is empty, so every check except exit passes, including the one that puts
        // the manager back to null.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permissao) {}

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Calls the default handler set in App.onCreate when Robolectric created the
            // application.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException());
        } catch (SecurityException esperado) {
            // The exception means the handler got as far as ending the process, so its work is
            // done.
            return;
        }
        throw new AssertionError("the process did not end");
    }

    @Test
    public void reiniciaEm3sAteCincoQuedasEmDezMinutos() {
        SharedPreferences quedas = RuntimeEnvironment.getApplication().getSharedPreferences("mi_quedas", 0);
        long agora = System.currentTimeMillis();
        // Trace: one crash exactly ten minutes old plus four at now. After this crash the list
        // still has five entries, so the old one fell out and this crash is the fifth in the
        // window, which still restarts.
        quedas.edit().putString("quedas", (agora - 600_000) + "," + agora + "," + agora + "," + agora + "," + agora).commit();
        ShadowAlarmManager alarmes = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        cair();
        assertEquals(5, quedas.getString("quedas", "").split(",").length);
        ShadowAlarmManager.ScheduledAlarm alarme = alarmes.getNextScheduledAlarm();
        // The alarm is due 3000 ms after the time stored for this crash, the fifth entry.
        assertEquals(3_000, alarme.triggerAtTime - Long.parseLong(quedas.getString("quedas", "").split(",")[4]));
        assertEquals(MainActivity.class.getName(), shadowOf(alarme.operation).getSavedIntent().getComponent().getClassName());
        // Cancelled so that the next check sees only an alarm the second crash might set.
        RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class).cancel(alarme.operation);
        // Five crashes are already in the window, so this one schedules no restart.
        cair();
        assertNull(alarmes.getNextScheduledAlarm());
    }
}
