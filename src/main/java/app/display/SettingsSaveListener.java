/*
 * Saves the settings dialog when it is confirmed. The sound checkbox is stored and applied to the
 * player volume at once. If the trimmed server address starts with http and differs from the
 * current base URL, it is stored and MotorTask mode 15 is scheduled with no delay, which unpairs
 * the device.
 */
package app.display;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import br.com.teldelia.tv.MainActivity;

import kotlin.text.StringsKt;

public final class SettingsSaveListener implements DialogInterface.OnClickListener {
    public final CheckBox soundCheck;
    public final EditText serverField;
    public final MainActivity activity;

    public SettingsSaveListener(MainActivity mainActivity, CheckBox checkBox, EditText editText) {
        this.activity = mainActivity;
        this.soundCheck = checkBox;
        this.serverField = editText;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        MainActivity mainActivity = this.activity;
        ((SharedPreferences) mainActivity.config.store).edit().putBoolean("som", soundCheck.isChecked()).apply();
        mainActivity.player.setVolume(soundCheck.isChecked() ? 1.0f : 0.0f);
        String endereco = StringsKt.trimEnd(StringsKt.trim(serverField.getText().toString()).toString(), '/');
        // A value that does not start with http, including an empty field, leaves the server
        // setting unchanged.
        if (endereco.startsWith("http")) {
            // The same address is ignored, so saving without editing does not unpair.
            if (!endereco.equals(mainActivity.config.baseUrl())) {
                MediaSyncManager manager = mainActivity.motor;
                ((SharedPreferences) manager.config.store).edit().putString("servidor", StringsKt.trimEnd(StringsKt.trim(endereco).toString(), '/')).apply();
                manager.scheduleDelayed(0L, new MotorTask(manager, 15));
            }
        }
    }
}
