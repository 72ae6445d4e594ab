package br.com.teldelia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import java.time.Duration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule public final Painel painel = new Painel();

    private static void tecla(MainActivity tv, int codigo, int vezes) {
        for (int i = 0; i < vezes; i++) {
            tv.onKeyDown(codigo, null);
        }
    }

    private static void clicar(int botao) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(botao).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void menuOuCincoOkEm3sAbremOsAjustesEVoltarNaoSai() {
        MainActivity tv = painel.pareada();
        tecla(tv, KeyEvent.KEYCODE_BACK, 1);
        assertFalse(tv.isFinishing());
        tecla(tv, KeyEvent.KEYCODE_DPAD_CENTER, 4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3001));
        tecla(tv, KeyEvent.KEYCODE_ENTER, 1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        tecla(tv, KeyEvent.KEYCODE_ENTER, 4);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        tecla(tv, KeyEvent.KEYCODE_MENU, 1);
        assertEquals(true, ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    private static void salvar(MainActivity tv, String endereco) {
        tecla(tv, KeyEvent.KEYCODE_MENU, 1);
        LinearLayout campos = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((EditText) campos.getChildAt(1)).setText(endereco);
        ((CheckBox) campos.getChildAt(2)).setChecked(true);
        clicar(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void salvarAplicaOSomEEnderecoNovoDespareia() {
        MainActivity tv = painel.pareada();
        salvar(tv, "ftp://outro");
        assertEquals(1f, tv.player.getVolume(), 0f);
        assertEquals(true, Painel.prefs().getBoolean("som", false));
        assertEquals(painel.url(), Painel.prefs().getString("servidor", null));
        salvar(tv, " http://127.0.0.1:1/ ");
        assertEquals("http://127.0.0.1:1", Painel.prefs().getString("servidor", null));
        Painel.ate(() -> Painel.prefs().getString("chave", null) == null, 5);
    }

    @Test
    public void desconectarPerguntaAntesDeDesparear() {
        MainActivity tv = painel.pareada();
        painel.rotas.put("/api/dispositivo/parear", Painel.json(200, "{\"chave\":\"k2\",\"codigo\":\"ZZ99\"}"));
        tecla(tv, KeyEvent.KEYCODE_MENU, 1);
        clicar(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("k1", Painel.prefs().getString("chave", null));
        clicar(AlertDialog.BUTTON_POSITIVE);
        Painel.ate(() -> "k2".equals(Painel.prefs().getString("chave", null)), 5);
    }
}
