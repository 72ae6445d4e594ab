/*
 * Dispatches menu clicks by action code. 0 records a remote-control touch, 1 opens the system
 * overlay-permission screen for this package, 2 opens the device settings, and any other code
 * closes all of the app's activities.
 */
package app.display;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import br.com.teldelia.tv.MainActivity;

public final class MenuClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public MenuClickListener(MainActivity mainActivity, int action) {
        this.action = action;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        switch (this.action) {
            case 0:
                mainActivity.registrarToqueControle();
                return;
            case 1:
                // If no activity handles the settings intent, startActivity throws and the click
                // does nothing.
                try {
                    mainActivity.startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + mainActivity.getPackageName())));
                    return;
                } catch (Exception ignored) {
                    return;
                }
            case 2:
                try {
                    mainActivity.startActivity(new Intent("android.settings.SETTINGS"));
                    return;
                } catch (Exception ignored) {
                    return;
                }
            default:
                mainActivity.finishAffinity();
                return;
        }
    }
}
