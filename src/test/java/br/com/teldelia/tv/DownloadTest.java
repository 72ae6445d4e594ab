/*
 * Exercises the media download against the local panel. It covers fetching missing files into the
 * midia folder, resuming a ".parcial" file with a Range request, and discarding the partial file
 * on 416. It also covers checking the declared "tamanho" and free space before any request,
 * refusing a name that leaves the folder, and reporting the count of missing files on the notice
 * screen.
 */
package br.com.teldelia.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule public final Painel painel = new Painel();

    /**
     * Twenty bytes, so a declared "tamanho" of 20 matches the complete file.
     */
    private final byte[] dados = "0123456789abcdefghij".getBytes();

    /**
     * Sets the playlist straight on the manager and runs downloadMedia on the test thread, so no
     * playlist request is made and the results can be checked as soon as it returns.
     */
    private void baixar(MainActivity tv, String extra) throws Exception {
        tv.motor.playlist = Painel.conteudo(Painel.item(1, "imagem", "a.png", extra));
        tv.motor.downloadMedia();
    }

    @Test
    public void baixaOQueFaltaEComecaATocar() throws Exception {
        painel.rotas.put("/midia/a.png", Painel.arquivo(dados));
        painel.rotas.put("/api/dispositivo/playlist", Painel.json(200,
                Painel.playlist("v1", Painel.item(1, "imagem", "a.png", ",\"tamanho\":20"))));
        MainActivity tv = painel.pareada();
        // Only the sync itself runs here; downloading and the start of playback follow on other
        // threads, hence the wait on itemAtual.
        tv.motor.syncPlaylist();
        Painel.ate(() -> tv.itemAtual != null, 10);
        assertArrayEquals(dados, Files.readAllBytes(Painel.midia("a.png").toPath()));
        assertEquals("a.png", tv.itemAtual.name);
    }

    @Test
    public void retomaOParcialComRange() throws Exception {
        painel.rotas.put("/midia/a.png", Painel.arquivo(dados));
        MainActivity tv = painel.pareada();
        // Eight bytes on disk make the client ask for "bytes=8-". The route answers 206 with the
        // other twelve, and the joined 20 bytes replace the partial file.
        Files.write(Painel.midia("a.png.parcial").toPath(), Arrays.copyOf(dados, 8));
        baixar(tv, ",\"tamanho\":20");
        assertEquals("bytes=8-", painel.ultimo("/midia/a.png").cabecalhos().getFirst("Range"));
        assertArrayEquals(dados, Files.readAllBytes(Painel.midia("a.png").toPath()));
        assertFalse(Painel.midia("a.png.parcial").exists());
    }

    @Test
    public void intervaloInvalidoDescartaOParcial() throws Exception {
        // 416 with no body; afterwards neither the partial nor the final file may exist.
        painel.rotas.put("/midia/a.png", Painel.json(416, ""));
        MainActivity tv = painel.pareada();
        Files.write(Painel.midia("a.png.parcial").toPath(), dados);
        baixar(tv, "");
        assertFalse(Painel.midia("a.png.parcial").exists());
        assertFalse(Painel.midia("a.png").exists());
    }

    @Test
    public void tamanhoDeclaradoEEspacoLivre() throws Exception {
        painel.rotas.put("/midia/a.png", Painel.arquivo(dados));
        MainActivity tv = painel.pareada();
        File parcial = Painel.midia("a.png.parcial");
        baixar(tv, ",\"tamanho\":30");   // short: kept for the next resume
        // All 20 served bytes stay in the partial file, and no final file is made.
        assertEquals(20, parcial.length());
        assertFalse(Painel.midia("a.png").exists());
        parcial.delete();
        baixar(tv, ",\"tamanho\":10");   // long: can never match
        assertFalse(parcial.exists());
        assertFalse(Painel.midia("a.png").exists());
        int pedidos = painel.pedidos.size();
        ShadowStatFs.registerStats(tv.motor.mediaDir, 100, 10, 10);   // 40 KB free, 200 MB needed
        baixar(tv, "");
        // No new request: the free-space check stops the download before any connection.
        assertEquals(pedidos, painel.pedidos.size());
    }

    @Test
    public void recusaNomeQueSaiDaPastaDeMidia() throws Exception {
        MainActivity tv = painel.pareada();
        String[] antes = tv.getFilesDir().list();
        // The url ends in "..", so downloadMedia must neither request it nor leave anything new in
        // the files folder.
        tv.motor.playlist = Painel.conteudo(Painel.item(1, "imagem", "a.png", "").replace("/midia/a.png", "/midia/.."));
        tv.motor.downloadMedia();
        assertFalse(painel.caminhos().contains("/midia/.."));
        assertArrayEquals(antes, tv.getFilesDir().list());
    }

    @Test
    public void faltantesChegamAoAvisoDeDownload() {
        // Two items and no media routes, so both files get the default 404 and remain missing.
        painel.rotas.put("/api/dispositivo/playlist", Painel.json(200,
                Painel.playlist("v1", Painel.item(1, "imagem", "a.png", ""), Painel.item(2, "video", "b.mp4", ""))));
        MainActivity tv = painel.pareada();
        tv.motor.syncPlaylist();
        Painel.ate(() -> tv.pendentes == 2, 10);
        // The count reaches the notice body through PlaylistTask mode 2, which redraws the idle
        // screen.
        Painel.ate(() -> Painel.texto(tv, R.id.corpo).startsWith("Faltam 2 arquivo(s)"), 3);
        assertEquals("Baixando o conteúdo…", Painel.texto(tv, R.id.titulo));
        // 0 is View.VISIBLE.
        assertTrue(tv.telaAviso.getVisibility() == 0);
    }
}
