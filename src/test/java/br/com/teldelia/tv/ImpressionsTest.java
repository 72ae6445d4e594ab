/*
 * Checks the impressions log kept by ApiClient's file form and its upload by MotorTask mode 4.
 * Only segments of at least one second are logged, with start times moved by the server offset. An
 * upload sends at most 500 entries and drops the sent ones only on 200 or 422. Entries logged
 * during an upload remain, and a 401 pairs the TV again while the log is kept.
 */
package br.com.teldelia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import api.ApiClient;
import app.display.MotorTask;
import app.display.PlaylistItem;
import java.io.File;
import java.nio.file.Files;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImpressionsTest {
    @Rule public final Painel painel = new Painel();

    /**
     * One entry in the same shape ImpressionReport writes.
     */
    private static JSONObject exibicao(int id) throws Exception {
        return new JSONObject().put("item_id", id).put("inicio_ms", 1L).put("duracao_ms", 1000L);
    }

    @Test
    public void registraSoSegmentosDeUmSegundoEmHoraDoServidor() throws Exception {
        MainActivity tv = painel.pareada();
        PlaylistItem item = Painel.conteudo(Painel.item(5, "imagem", "a.png", "")).items.get(0);
        // The server clock counts as 7 s ahead of this device, so the logged start must be the
        // local start plus 7000.
        tv.motor.serverTimeOffset = 7_000;
        long agora = System.currentTimeMillis();
        tv.itemAtual = item;
        // 900 ms is under a second, so this flush logs nothing; the next one, of 1000 ms, logs the
        // single entry.
        tv.itemInicio = agora - 900;
        tv.flushItemStats();
        tv.itemAtual = item;
        tv.itemInicio = agora - 1000;
        tv.flushItemStats();
        ApiClient log = tv.motor.impressionsLog;
        // The entry is written on the manager's scheduler, so the test waits for it.
        Painel.ate(() -> log.lendoExposicoes().length() > 0, 5);
        JSONObject registro = log.lendoExposicoes().getJSONObject(0);
        assertEquals(1, log.lendoExposicoes().length());
        assertEquals(5, registro.getInt("item_id"));
        assertEquals(agora - 1000 + 7_000, registro.getLong("inicio_ms"));
        long ms = registro.getLong("duracao_ms");
        // The duration is measured at flush time, so it is the 1000 ms set up plus the little time
        // that passed.
        assertTrue(ms >= 1000 && ms < 1100);
    }

    @Test
    public void enviaAte500EDescartaSoNo200Ou422() throws Exception {
        MainActivity tv = painel.pareada();
        ApiClient log = tv.motor.impressionsLog;
        JSONArray muitas = new JSONArray();
        // 501 entries, one more than a batch.
        for (int i = 0; i < 501; i++) {
            muitas.put(exibicao(i));
        }
        Files.write(((File) log.store).toPath(), muitas.toString().getBytes());
        MotorTask envio = new MotorTask(tv.motor, 4);

        painel.rotas.put("/api/dispositivo/exibicoes", Painel.json(500, ""));
        envio.invoke();
        // On 500 only the first 500 were sent, and all 501 stay in the file.
        assertEquals(500, new JSONObject(painel.ultimo("/api/dispositivo/exibicoes").corpo()).getJSONArray("itens").length());
        assertEquals(501, log.lendoExposicoes().length());

        // what is logged during the upload stays
        painel.rotas.put("/api/dispositivo/exibicoes", t -> {
            try {
                // Logged while the upload is open. After the 200, only the 500 sent entries are
                // removed, leaving the 501st and this one, so the count is 2 with 999 second.
                log.registrarExposicao(exibicao(999));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            Painel.responde(t, 200, "{}");
        });
        envio.invoke();
        assertEquals(2, log.lendoExposicoes().length());
        assertEquals(999, log.lendoExposicoes().getJSONObject(1).getInt("item_id"));

        // 422 also clears what was sent, here the two remaining entries.
        painel.rotas.put("/api/dispositivo/exibicoes", Painel.json(422, ""));
        envio.invoke();
        assertEquals(0, log.lendoExposicoes().length());

        log.registrarExposicao(exibicao(1));
        // With the panel stopped the request fails, and the entry is kept for a later try.
        painel.server.stop(0);
        envio.invoke();
        assertEquals(1, log.lendoExposicoes().length());
    }

    @Test
    public void envioComChaveRevogadaDespareia() throws Exception {
        MainActivity tv = painel.pareada();
        tv.motor.impressionsLog.registrarExposicao(exibicao(1));
        // A 401 on upload leads to a new pairing request; the new key "k2" is stored and the
        // unsent entry stays.
        painel.rotas.put("/api/dispositivo/exibicoes", Painel.json(401, ""));
        painel.rotas.put("/api/dispositivo/parear", Painel.json(200, "{\"chave\":\"k2\",\"codigo\":\"ZZ99\"}"));
        new MotorTask(tv.motor, 4).invoke();
        assertEquals("k2", Painel.prefs().getString("chave", null));
        assertEquals(1, tv.motor.impressionsLog.lendoExposicoes().length());
    }
}
