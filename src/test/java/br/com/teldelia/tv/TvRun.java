package br.com.teldelia.tv;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import app.display.PlaylistItem;
import java.io.File;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The start: does the TV's part under Robolectric, its host. Not picked up by surefire; run it with
 * mvn test -Dtest=TvRun -Dsurefire.failIfNoSpecifiedTests=false -Dtv.servidor=URL -Dtv.segundos=N
 */
@RunWith(RobolectricTestRunner.class)
public class TvRun {
    @Rule public final PassThroughDecoders decoders = new PassThroughDecoders();

    @Test
    public void tv() throws InterruptedException {
        Painel.prefs().edit().putString("servidor", System.getProperty("tv.servidor", "http://127.0.0.1:8080")).commit();
        File disco = Painel.midia("");   // StatFs is asked of this folder only
        long blocos = disco.getParentFile().getTotalSpace() / 4096, livres = disco.getParentFile().getUsableSpace() / 4096;
        ShadowStatFs.registerStats(disco, (int) blocos, (int) livres, (int) livres);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity tv = controller.get();
        tv.player.setVideoSurface(new Surface(new SurfaceTexture(1)));
        Map<String, String> visto = new LinkedHashMap<>();
        long fim = System.nanoTime() + Long.getLong("tv.segundos", 120) * 1_000_000_000L;
        while (System.nanoTime() < fim) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
            PlaylistItem item = tv.itemAtual;
            mostrar(visto, "código", tv.telaCodigo.getVisibility() != 0 ? "(oculto)"
                    : Painel.texto(tv, R.id.instrucao) + " " + Painel.texto(tv, R.id.codigo) + " | " + Painel.texto(tv, R.id.painel) + " | " + Painel.texto(tv, R.id.versao));
            mostrar(visto, "aviso", tv.telaAviso.getVisibility() != 0 ? "(oculto)" : Painel.texto(tv, R.id.titulo) + " | " + Painel.texto(tv, R.id.corpo));
            mostrar(visto, "na tela", item == null ? "(nada)" : item.name + " (" + item.type + ")");
            mostrar(visto, "selo de rede", tv.seloRede.getVisibility() == 0 ? "visível" : "oculto");
        }
        controller.pause().stop().destroy();
        System.out.println("[tv] fim");
    }

    private static void mostrar(Map<String, String> visto, String parte, String agora) {
        if (!agora.equals(visto.put(parte, agora))) {
            System.out.println("[tv] " + parte + ": " + agora);
        }
    }
}
