package br.com.teldelia.tv;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    @Rule public final Painel painel = new Painel();

    @Test
    public void semChaveMostraOCodigoDoPainel() {
        painel.rotas.put("/api/dispositivo/parear", Painel.json(200,
                "{\"chave\":\"k1\",\"codigo\":\"AB12\",\"painel\":\"https://painel.exemplo\",\"marca\":\"Loja\"}"));
        painel.rotas.put("/api/dispositivo/estado", Painel.json(200, "{\"pareado\":false,\"codigo\":\"AB12\"}"));
        MainActivity tv = painel.abrir();
        Painel.ate(() -> tv.telaCodigo.getVisibility() == 0, 10);
        assertEquals("AB12", ((TextView) tv.findViewById(R.id.codigo)).getText().toString());
        assertEquals("Painel: painel.exemplo", ((TextView) tv.findViewById(R.id.painel)).getText().toString());
        assertEquals("Versão 1.0.0", ((TextView) tv.findViewById(R.id.versao)).getText().toString());
        assertEquals("k1", Painel.prefs().getString("chave", null));
    }
}
