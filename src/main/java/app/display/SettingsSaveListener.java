package app.display;

import A.ApiClient;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import br.com.teldelia.tv.MainActivity;

import y.E_2;

/**
 * Save button of the settings dialog. It always stores and applies the sound flag, but changes the
 * server only for a new address that starts with "http".
 */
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
        int i3 = MainActivity.REQUEST_CODE;
        MainActivity mainActivity = this.activity;
        O0.a_2.e(mainActivity, "this$0");
        CheckBox checkbox = this.soundCheck;
        O0.a_2.e(checkbox, "$som");
        EditText edittext = this.serverField;
        O0.a_2.e(edittext, "$campoServidor");
        ApiClient configuracao = mainActivity.config;
        if (configuracao == null) {
            O0.a_2.g("config");
            throw null;
        }
        boolean isChecked = checkbox.isChecked();
        ((SharedPreferences) configuracao.store).edit().putBoolean("som", isChecked).apply();
        E_2 mediaPlayer2 = mainActivity.player;
        if (mediaPlayer2 == null) {
            O0.a_2.g("player");
            throw null;
        }
        // The new sound setting takes effect at once as full or zero volume, not only on the next
        // start.
        mediaPlayer2.P(checkbox.isChecked() ? 1.0f : 0.0f);
        String obj = R0.j_2.f0(R0.j_2.e0(edittext.getText().toString()).toString(), '/');
        O0.a_2.e(obj, "<this>");
        // "http" also matches "https". Any other text leaves the stored server untouched.
        if (obj.startsWith("http")) {
            ApiClient configuracao2 = mainActivity.config;
            if (configuracao2 == null) {
                O0.a_2.g("config");
                throw null;
            }
            // When the address is unchanged, nothing is saved and the device stays paired.
            if (!obj.equals(configuracao2.serverUrl())) {
                MediaSyncManager motoesincronizacao = mainActivity.motor;
                if (motoesincronizacao == null) {
                    O0.a_2.g("motor");
                    throw null;
                }
                ApiClient configuracao3 = motoesincronizacao.config;
                configuracao3.getClass();
                ((SharedPreferences) configuracao3.store).edit().putString("servidor", R0.j_2.f0(R0.j_2.e0(obj).toString(), '/')).apply();
                // After a server change, mode 15 unpairs with zero delay, so the device must pair
                // again with the new server.
                motoesincronizacao.scheduleDelayed(0L, new MotorTask(motoesincronizacao, 15));
            }
        }
    }
}
