/*
 * Checks pairing at startup. With no key the TV calls "parear", stores the key and brand, and
 * shows the code. It then polls "estado" with that key until paired, and only then fetches the
 * playlist and pings. A network error shows the no-connection notice, and a 401 on "estado"
 * replaces the old key through a new pairing.
 */
package br.com.teldelia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;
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
        // "estado" keeps answering not paired, so the code screen stays up.
        painel.rotas.put("/api/dispositivo/estado", Painel.json(200, "{\"pareado\":false,\"codigo\":\"AB12\"}"));
        MainActivity tv = painel.abrir();
        Painel.ate(() -> tv.telaCodigo.getVisibility() == 0, 10);
        assertEquals("AB12", Painel.texto(tv, R.id.codigo));
        assertEquals("Painel: painel.exemplo", Painel.texto(tv, R.id.painel));
        assertEquals("Versão 1.0.0", Painel.texto(tv, R.id.versao));
        assertEquals("k1", Painel.prefs().getString("chave", null));
        assertEquals("Loja", Painel.prefs().getString("marca", null));
        // The first request is the pairing one, and it carries an "info" object naming the
        // platform.
        assertTrue(painel.pedidos.get(0).corpo().contains("\"info\":{\"app\":\"android\""));
    }

    @Test
    public void consultaAtePareadoEEntaoComecaOTrabalhoPeriodico() {
        AtomicBoolean pareado = new AtomicBoolean();
        painel.rotas.put("/api/dispositivo/parear", Painel.json(200, "{\"chave\":\"k1\",\"codigo\":\"AB12\"}"));
        // The flag is read on each request, so setting it switches later answers to paired.
        painel.rotas.put("/api/dispositivo/estado", t -> Painel.responde(t, 200,
                "{\"pareado\":" + pareado.get() + ",\"codigo\":\"AB12\"}"));
        painel.rotas.put("/api/dispositivo/playlist", Painel.json(200, Painel.playlist("v1")));
        painel.rotas.put("/api/dispositivo/ping", Painel.json(200, "{}"));
        MainActivity tv = painel.abrir();
        Painel.ate(() -> painel.caminhos().contains("/api/dispositivo/estado"), 10);
        // Index 0 was the pairing request; the next one carries the key it returned as a bearer
        // token.
        assertEquals("Bearer k1", painel.pedidos.get(1).cabecalhos().getFirst("Authorization"));
        pareado.set(true);
        Painel.ate(() -> painel.caminhos().contains("/api/dispositivo/ping"), 15);
        // 8 is View.GONE: the code screen is hidden once paired.
        assertEquals(8, tv.telaCodigo.getVisibility());
        assertTrue(painel.caminhos().contains("/api/dispositivo/playlist"));
        // with no media the screen tells that the playlist is empty
        Painel.ate(() -> "Playlist vazia".equals(Painel.texto(tv, R.id.titulo)), 5);
    }

    @Test
    public void erroDeRedeMostraOAvisoETentaDeNovo() {
        // Nothing listens on loopback port 1, so every request fails with a connection error.
        Painel.prefs().edit().putString("servidor", "http://127.0.0.1:1").commit();
        MainActivity tv = painel.abrir();
        Painel.ate(() -> tv.telaAviso.getVisibility() == 0 && "Sem conexão com o servidor".equals(Painel.texto(tv, R.id.titulo)), 10);
        assertTrue(tv.redeVisivel);
    }

    @Test
    public void chaveRevogadaDespareiaEPedeCodigoNovo() {
        Painel.prefs().edit().putString("chave", "velha").commit();
        // Every "estado" answers 401, so the TV must pair again and show the code that came with
        // the new key.
        painel.rotas.put("/api/dispositivo/estado", t -> Painel.responde(t, 401, ""));
        painel.rotas.put("/api/dispositivo/parear", Painel.json(200, "{\"chave\":\"nova\",\"codigo\":\"CD34\"}"));
        MainActivity tv = painel.abrir();
        Painel.ate(() -> tv.telaCodigo.getVisibility() == 0, 10);
        assertEquals("CD34", Painel.texto(tv, R.id.codigo));
        assertEquals("nova", Painel.prefs().getString("chave", null));
    }
}
