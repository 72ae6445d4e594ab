package app.display;

import api.ApiClient;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import br.com.teldelia.tv.MainActivity;

import androidx.media3.exoplayer.ExoPlayer;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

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
        Intrinsics.checkNotNullParameter(mainActivity, "this$0");
        CheckBox checkbox = this.soundCheck;
        Intrinsics.checkNotNullParameter(checkbox, "$som");
        EditText edittext = this.serverField;
        Intrinsics.checkNotNullParameter(edittext, "$campoServidor");
        ApiClient configuracao = mainActivity.config;
        if (configuracao == null) {
            Intrinsics.throwUninitializedPropertyAccessException("config");
            throw null;
        }
        boolean isChecked = checkbox.isChecked();
        ((SharedPreferences) configuracao.store).edit().putBoolean("som", isChecked).apply();
        ExoPlayer mediaPlayer2 = mainActivity.player;
        if (mediaPlayer2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("player");
            throw null;
        }
        // The new sound setting takes effect at once as full or zero volume, not only on the next
        // start.
        mediaPlayer2.setVolume(checkbox.isChecked() ? 1.0f : 0.0f);
        String obj = StringsKt.trimEnd(StringsKt.trim(edittext.getText().toString()).toString(), '/');
        Intrinsics.checkNotNullParameter(obj, "<this>");
        // "http" also matches "https". Any other text leaves the stored server untouched.
        if (obj.startsWith("http")) {
            ApiClient configuracao2 = mainActivity.config;
            if (configuracao2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("config");
                throw null;
            }
            // When the address is unchanged, nothing is saved and the device stays paired.
            if (!obj.equals(configuracao2.baseUrl())) {
                MediaSyncManager motoesincronizacao = mainActivity.motor;
                if (motoesincronizacao == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("motor");
                    throw null;
                }
                ApiClient configuracao3 = motoesincronizacao.config;
                configuracao3.getClass();
                ((SharedPreferences) configuracao3.store).edit().putString("servidor", StringsKt.trimEnd(StringsKt.trim(obj).toString(), '/')).apply();
                // After a server change, mode 15 unpairs with zero delay, so the device must pair
                // again with the new server.
                motoesincronizacao.scheduleDelayed(0L, new MotorTask(motoesincronizacao, 15));
            }
        }
    }
}
