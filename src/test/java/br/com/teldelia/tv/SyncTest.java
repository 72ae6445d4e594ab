package br.com.teldelia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    @Rule public final Painel painel = new Painel();

    @Test
    public void sincronizaSalvaAplicaEApagaOQueSaiuDaLista() throws Exception {
        MainActivity tv = painel.pareada();
        File velho = Painel.midia("velho.png");
        File parcial = Painel.midia("a.png.parcial");
        Files.write(velho.toPath(), new byte[] {1});
        Files.write(parcial.toPath(), new byte[] {1});
        long agora = System.currentTimeMillis();
        String corpo = Painel.playlist("v2", Painel.item(7, "imagem", "a.png", ""))
                .replace("}]}", "}],\"agora_ms\":" + (agora + 60_000) + ",\"fuso_offset_min\":-120}");
        painel.rotas.put("/api/dispositivo/playlist", Painel.json(200, corpo));
        tv.motor.syncPlaylist();
        assertTrue(new String(Files.readAllBytes(tv.motor.playlistFile.toPath())).contains("\"versao\":\"v2\""));
        assertEquals(60_000, tv.motor.serverTimeOffset, 5_000);
        assertTrue(tv.motor.timeSynced);
        assertEquals(-120, tv.motor.timeZoneOffset);
        assertFalse(velho.exists());
        assertTrue(parcial.exists());
        Painel.ate(() -> tv.temConteudo && tv.playlist.size() == 1, 5);

        // unchanged: the version goes as a quoted ETag and 304 changes nothing
        painel.rotas.put("/api/dispositivo/playlist", Painel.json(304, ""));
        tv.motor.syncPlaylist();
        assertEquals("\"v2\"", painel.ultimo("/api/dispositivo/playlist").cabecalhos().getFirst("If-None-Match"));
        assertEquals("v2", tv.motor.playlist.version);
        assertTrue(tv.motor.playlistFile.exists());
    }

    @Test
    public void playlistComChaveRevogadaDespareia() {
        MainActivity tv = painel.pareada();
        painel.rotas.put("/api/dispositivo/playlist", Painel.json(401, ""));
        painel.rotas.put("/api/dispositivo/parear", Painel.json(200, "{\"chave\":\"k2\",\"codigo\":\"ZZ99\"}"));
        tv.motor.syncPlaylist();
        assertEquals("k2", Painel.prefs().getString("chave", null));
        assertNull(tv.motor.playlist);
        Painel.ate(() -> tv.telaCodigo.getVisibility() == 0, 5);
    }
}
