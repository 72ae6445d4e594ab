/*
 * Checks that a boot-completed broadcast makes the receiver start MainActivity in a new task.
 */
package br.com.teldelia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    @Test
    public void bootCompletedAbreATelaPrincipal() {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage keeps the broadcast within this app, where the manifest receiver picks it up.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        // Broadcasts are delivered through the main looper, so it must idle before the started
        // activity can be read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent aberta = shadowOf(app).getNextStartedActivity();
        assertNotNull(aberta);
        assertEquals(new ComponentName(app, MainActivity.class), aberta.getComponent());
        // Masks the new-task bit alone, so extra flags do not fail the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, aberta.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
