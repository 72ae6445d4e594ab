package br.com.teldelia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.display.MotorTask;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PingTest {
    @Rule public final Painel painel = new Painel();

    @Test
    public void pingInformaOEstadoEAcertaORelogio() throws Exception {
        MainActivity tv = painel.pareada();
        tv.motor.playlist = Painel.conteudo(Painel.item(3, "imagem", "a.png", ""));
        tv.itemAtual = tv.motor.playlist.items.get(0);
        tv.motor.pendingDownloads = 4;
        long agora = System.currentTimeMillis();
        painel.rotas.put("/api/dispositivo/ping", Painel.json(200,
                "{\"agora_ms\":" + (agora + 5_000) + ",\"fuso_offset_min\":60,\"versao_playlist\":\"v1\"}"));
        painel.rotas.put("/api/dispositivo/playlist", Painel.json(304, ""));
        new MotorTask(tv.motor, 3).invoke();
        JSONObject corpo = new JSONObject(painel.ultimo("/api/dispositivo/ping").corpo());
        assertEquals("a.png", corpo.getString("item_atual"));
        assertEquals(100_000L * 4096 / 1048576, corpo.getLong("espaco_livre_mb"));
        assertEquals(4, corpo.getInt("baixando"));
        assertEquals(5_000, tv.motor.serverTimeOffset, 2_000);
        assertEquals(60, tv.motor.timeZoneOffset);
        assertFalse(painel.caminhos().contains("/api/dispositivo/playlist"));

        painel.rotas.put("/api/dispositivo/ping", Painel.json(200, "{\"versao_playlist\":\"v2\"}"));
        new MotorTask(tv.motor, 3).invoke();
        assertTrue(painel.caminhos().contains("/api/dispositivo/playlist"));
    }

    @Test
    public void pingComChaveRevogadaDespareia() {
        MainActivity tv = painel.pareada();
        painel.rotas.put("/api/dispositivo/ping", Painel.json(401, ""));
        painel.rotas.put("/api/dispositivo/parear", Painel.json(200, "{\"chave\":\"k2\",\"codigo\":\"ZZ99\"}"));
        new MotorTask(tv.motor, 3).invoke();
        assertEquals("k2", Painel.prefs().getString("chave", null));
        Painel.ate(() -> tv.telaCodigo.getVisibility() == 0, 5);
    }
}
