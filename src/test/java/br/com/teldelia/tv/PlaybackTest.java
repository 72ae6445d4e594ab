package br.com.teldelia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Surface;
import androidx.media3.common.Player;
import app.display.FrameSwapTask;
import app.display.PlaylistContent;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import parser.PlaylistParser;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackTest {
    @Rule public final Painel painel = new Painel();
    @Rule public final PassThroughDecoders decoders = new PassThroughDecoders();

    private static void png(String nome, int largura, int altura) throws Exception {
        try (FileOutputStream out = new FileOutputStream(Painel.midia(nome))) {
            Bitmap.createBitmap(largura, altura, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void video(String nome) throws Exception {
        try (InputStream in = PlaybackTest.class.getResourceAsStream("/tiny.mp4")) {
            Files.copy(in, Painel.midia(nome).toPath());
        }
    }

    @Test
    public void imagensReduzidasAlternamComFadePelaDuracao() throws Exception {
        MainActivity tv = painel.pareada();
        android.animation.ValueAnimator.setDurationScale(0f);   // the fades take no time
        png("a.png", 1300, 1900);
        png("b.png", 40, 30);
        tv.applyContent(Painel.conteudo(Painel.item(1, "imagem", "a.png", ""), Painel.item(2, "imagem", "b.png", ",\"duracao\":0")));
        Painel.ate(() -> tv.itemAtual != null, 5);
        assertEquals(tv.imagemA, tv.fotoAtual);
        // a 320x470 screen: 1300x1900 halves twice (325x475) and no more
        assertEquals(325, ((BitmapDrawable) tv.imagemA.getDrawable()).getBitmap().getWidth());
        Painel.ate(() -> tv.itemAtual != null && tv.itemAtual.id == 2, 5);
        assertEquals(tv.imagemB, tv.fotoAtual);
        Painel.ate(() -> tv.imagemA.getDrawable() == null && tv.imagemB.getAlpha() == 1f, 5);
        Painel.ate(() -> tv.motor.impressionsLog.lendoExposicoes().length() == 2, 5);
        // shown for its duration, and for at least 1 s
        long a = tv.motor.impressionsLog.lendoExposicoes().getJSONObject(0).getLong("duracao_ms");
        long b = tv.motor.impressionsLog.lendoExposicoes().getJSONObject(1).getLong("duracao_ms");
        assertTrue(a + " " + b, a >= 1950 && a < 3000 && b >= 950 && b < 1950);   // real clock
    }

    @Test
    public void imagemQueNaoDecodificaFalhaECargaAntigaSoLiberaOBitmap() throws Exception {
        MainActivity tv = painel.pareada();
        Files.write(Painel.midia("a.png").toPath(), new byte[] {1, 2, 3});
        PlaylistContent lista = Painel.conteudo(Painel.item(1, "imagem", "a.png", ""));
        tv.applyContent(lista);
        Painel.ate(() -> tv.falhas.containsKey(1), 5);
        Bitmap velho = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        new FrameSwapTask(tv, tv.sessaoId - 1, velho, lista.items.get(0)).run();
        assertTrue(velho.isRecycled());
        assertNull(tv.fotoAtual);
    }

    @Test
    public void videoTocaAvancaPausaERetoma() throws Exception {
        MainActivity tv = painel.pareada();
        video("v.mp4");
        png("a.png", 40, 30);
        tv.player.setVideoSurface(new Surface(new SurfaceTexture(1)));
        tv.applyContent(Painel.conteudo(Painel.item(1, "video", "v.mp4", ""), Painel.item(2, "imagem", "a.png", "")));
        assertTrue(tv.mainHandler.hasCallbacks(tv.proximoVideoTask));
        Painel.ate(() -> tv.wasPlaying, 10);
        assertFalse(tv.mainHandler.hasCallbacks(tv.proximoVideoTask));
        assertTrue(tv.mainHandler.hasCallbacks(tv.reinicioTask));
        assertEquals(1, tv.itemAtual.id);
        painel.controller.pause();
        assertFalse(tv.player.getPlayWhenReady());
        painel.controller.resume();
        assertTrue(tv.player.getPlayWhenReady());
        Painel.ate(() -> tv.indiceAtual == 1 && !tv.wasPlaying, 10);
        painel.controller.pause();
        painel.controller.resume();
        assertEquals(Player.STATE_IDLE, tv.player.getPlaybackState());
    }

    @Test
    public void videoComErroTempoEsgotadoOuParadoFalha() throws Exception {
        MainActivity tv = painel.pareada();
        Files.write(Painel.midia("x.mp4").toPath(), new byte[] {1, 2, 3});
        tv.applyContent(Painel.conteudo(Painel.item(1, "video", "x.mp4", "")));
        Painel.ate(() -> tv.falhas.containsKey(1), 10);

        video("v.mp4");
        tv.player.setVideoSurface(new Surface(new SurfaceTexture(1)));
        tv.applyContent(Painel.conteudo(Painel.item(2, "video", "v.mp4", "")));
        tv.proximoVideoTask.run();   // the 30 s timeout of a video that never started
        assertTrue(tv.falhas.containsKey(2));

        tv.falhas.clear();
        tv.proximoVideo();
        Painel.ate(() -> tv.wasPlaying, 10);
        tv.reinicioTask.run();
        tv.reinicioTask.run();   // the position did not move since the last check
        assertTrue(tv.falhas.containsKey(2));
    }

    @Test
    public void escolheNaOrdemPulandoInativasFalhasEFaltantes() throws Exception {
        MainActivity tv = painel.pareada();
        for (String nome : new String[] {"a.png", "b.png", "c.png"}) {
            png(nome, 4, 4);
        }
        PlaylistContent lista = Painel.conteudo(Painel.item(1, "imagem", "a.png", ""), Painel.item(2, "imagem", "b.png", ",\"ativo\":false"),
                Painel.item(3, "imagem", "c.png", ""), Painel.item(4, "imagem", "d.png", ""));
        tv.applyContent(lista);
        assertEquals(0, tv.indiceAtual);
        tv.proximoVideo();
        assertEquals(2, tv.indiceAtual);
        tv.proximoVideo();
        assertEquals(0, tv.indiceAtual);
        tv.markItemFailed(lista.items.get(0));
        assertEquals(2, tv.indiceAtual);
        tv.proximoVideo();
        assertEquals(2, tv.indiceAtual);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
        tv.indiceAtual = 2;
        tv.proximoVideo();
        assertEquals(0, tv.indiceAtual);
    }

    private static boolean toca(MainActivity tv, String extra) throws Exception {
        tv.pararMidia();
        tv.applyContent(Painel.conteudo(Painel.item(1, "imagem", "a.png", extra)));
        return tv.rodando;
    }

    @Test
    public void agendaPelaHoraDoServidorEFusoDoPainel() throws Exception {
        MainActivity tv = painel.pareada();
        png("a.png", 4, 4);
        // Monday 2026-12-14, 23:30 in the panel's zone
        tv.motor.serverTimeOffset = Instant.parse("2026-12-14T23:30:00Z").toEpochMilli() - System.currentTimeMillis();
        tv.motor.timeZoneOffset = 0;
        assertTrue(toca(tv, ",\"data_inicio\":\"2026-12-14\",\"data_fim\":\"2026-12-14\""));
        assertFalse(toca(tv, ",\"data_fim\":\"2026-12-13\""));
        assertFalse(toca(tv, ",\"data_inicio\":\"2026-12-15\""));
        assertTrue(toca(tv, ",\"dias\":\"1\""));
        assertFalse(toca(tv, ",\"dias\":\"234567\""));
        assertTrue(toca(tv, ",\"hora_inicio\":\"22:00\",\"hora_fim\":\"06:00\""));
        assertFalse(toca(tv, ",\"hora_inicio\":\"08:00\",\"hora_fim\":\"12:00\""));
        assertTrue(toca(tv, ",\"hora_inicio\":\"10:00\",\"hora_fim\":\"10:00\""));
        assertTrue(toca(tv, ",\"hora_inicio\":\"23:00\""));
        tv.motor.timeZoneOffset = -180;   // 20:30 there
        assertFalse(toca(tv, ",\"hora_inicio\":\"22:00\",\"hora_fim\":\"06:00\""));
    }

    @Test
    public void avisosNaOrdemETentaDeNovoEm15s() throws Exception {
        MainActivity tv = painel.pareada();
        tv.proximoVideo();
        assertEquals("TV conectada", Painel.texto(tv, R.id.titulo));
        tv.applyContent(PlaylistParser.parse(new JSONObject(Painel.playlist("v1").replace("true", "false"))));
        assertEquals("Esta TV está sem playlist", Painel.texto(tv, R.id.titulo));
        tv.applyContent(Painel.conteudo());
        assertEquals("Playlist vazia", Painel.texto(tv, R.id.titulo));
        png("a.png", 4, 4);
        tv.applyContent(Painel.conteudo(Painel.item(1, "imagem", "a.png", ",\"data_fim\":\"2000-01-01\"")));
        assertEquals("Nada programado para agora", Painel.texto(tv, R.id.titulo));
        tv.applyContent(Painel.conteudo(Painel.item(2, "imagem", "b.png", "")));
        assertEquals("Baixando o conteúdo…", Painel.texto(tv, R.id.titulo));
        png("b.png", 4, 4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14_900));
        assertFalse(tv.rodando);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(tv.rodando);
    }

    @Test
    public void sairLiberaOPlayerERegistraOUltimoItem() throws Exception {
        MainActivity tv = painel.pareada();
        png("a.png", 4, 4);
        tv.applyContent(Painel.conteudo(Painel.item(1, "imagem", "a.png", ",\"duracao\":5")));
        Painel.ate(() -> tv.itemAtual != null, 5);
        Thread.sleep(1100);   // impressions count the device's real clock
        painel.controller.pause().stop().destroy();
        Painel.ate(() -> tv.motor.impressionsLog.lendoExposicoes().length() == 1, 5);
    }
}
