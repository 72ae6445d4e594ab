/*
 * JUnit rule that runs each test against an HTTP server on a free loopback port. Every request is
 * recorded in pedidos and answered by the route in rotas for its exact path, or by a 404 when
 * there is none. before points the "servidor" setting at the server and fakes plenty of free space
 * for the media folder. after closes the activity and the server. Static helpers build playlist
 * JSON, serve files with Range support, read view text and step the main looper until a condition
 * holds.
 */
package br.com.teldelia.tv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;
import app.display.PlaylistContent;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import parser.PlaylistParser;

/** Shared test setup: a local panel on 127.0.0.1 (the "servidor" setting points at it) and the TV. */
public final class Painel extends ExternalResource {
    /** One request as the panel saw it. */
    public record Pedido(String caminho, Headers cabecalhos, String corpo) {}

    /**
     * Keyed by request path without query. Tests change routes while server threads read them,
     * hence the concurrent map.
     */
    public final Map<String, HttpHandler> rotas = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so tests can stream over it while server threads append.
     */
    public final List<Pedido> pedidos = new CopyOnWriteArrayList<>();
    public HttpServer server;
    public ActivityController<MainActivity> controller;

    @Override
    protected void before() throws IOException {
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", troca -> {
            // The request is recorded before its route runs, so it appears in pedidos whatever the
            // route then does.
            String corpo = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            pedidos.add(new Pedido(troca.getRequestURI().getPath(), troca.getRequestHeaders(), corpo));
            rotas.getOrDefault(troca.getRequestURI().getPath(), json(404, "")).handle(troca);
            // Closing the exchange after each handler ends the response even when the handler sent
            // no body.
            troca.close();
        });
        server.start();
        // commit writes at once, before any activity is built to read the setting.
        prefs().edit().putString("servidor", url()).commit();
        // 100,000 blocks for each count make every free-space check pass unless a test registers
        // smaller stats.
        ShadowStatFs.registerStats(midia(""), 100_000, 100_000, 100_000);
    }

    @Override
    protected void after() {
        // An activity already marked encerrando is not driven through pause, stop and destroy
        // again.
        if (controller != null && !controller.get().encerrando) {
            controller.pause().stop().destroy();
        }
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public static void responde(HttpExchange troca, int codigo, String corpo) throws IOException {
        byte[] bytes = corpo.getBytes(StandardCharsets.UTF_8);
        // For HttpServer, -1 means no body, while 0 would mean a chunked body.
        troca.sendResponseHeaders(codigo, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = troca.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** A route that always gives this answer. */
    public static HttpHandler json(int codigo, String corpo) {
        return troca -> responde(troca, codigo, corpo);
    }

    /** Serves these bytes, honouring "Range: bytes=N-" with 206. */
    public static HttpHandler arquivo(byte[] dados) {
        return troca -> {
            String range = troca.getRequestHeaders().getFirst("Range");
            // Keeps only the digits of the header, so "bytes=8-" gives 8; only the open form
            // "bytes=N-" is expected.
            int inicio = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // With 20 bytes and start 8 the answer is 206 with a length of 12.
            troca.sendResponseHeaders(range == null ? 200 : 206, dados.length - inicio);
            try (OutputStream out = troca.getResponseBody()) {
                out.write(dados, inicio, dados.length - inicio);
            }
        };
    }

    /** One item of the wire format; extra is more fields, each with a leading comma. */
    public static String item(int id, String tipo, String nome, String extra) {
        // For example, item(1, "imagem", "a.png", "") gives
        // {"id":1,"tipo":"imagem","url":"/midia/a.png","nome":"a.png","duracao":2,"ativo":true}.
        return "{\"id\":" + id + ",\"tipo\":\"" + tipo + "\",\"url\":\"/midia/" + nome + "\",\"nome\":\"" + nome
                + "\",\"duracao\":2,\"ativo\":true" + extra + "}";
    }

    public static String playlist(String versao, String... itens) {
        return "{\"versao\":\"" + versao + "\",\"tem_playlist\":true,\"itens\":[" + String.join(",", itens) + "]}";
    }

    public static PlaylistContent conteudo(String... itens) throws Exception {
        // Goes through the app's own PlaylistParser, so tests get the same PlaylistContent a sync
        // would build.
        return PlaylistParser.parse(new JSONObject(playlist("v1", itens)));
    }

    /** A TV that holds a key; with no "estado" route it starts no periodic work of its own. */
    public MainActivity pareada() {
        prefs().edit().putString("chave", "k1").commit();
        MainActivity tv = abrir();
        // Returns only once the new activity has sent its first request to the panel.
        ate(() -> pedidos.size() > 0, 10);
        return tv;
    }

    public static File midia(String nome) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "midia/" + nome);
    }

    public List<String> caminhos() {
        return pedidos.stream().map(Pedido::caminho).collect(Collectors.toList());
    }

    // downloads run beside other requests
    public Pedido ultimo(String caminho) {
        // Latest request for that one path, not the latest overall. Throws NoSuchElementException
        // when there is none.
        return pedidos.stream().filter(p -> p.caminho().equals(caminho)).reduce((a, b) -> b).orElseThrow();
    }

    public static String texto(MainActivity tv, int id) {
        return ((TextView) tv.findViewById(id)).getText().toString();
    }

    public MainActivity abrir() {
        // setup() takes the activity through create, start and resume, so it is on screen when
        // returned.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Steps the main looper in real time until the condition holds, for at most the given seconds. */
    public static void ate(BooleanSupplier condicao, int segundos) {
        long fim = System.nanoTime() + segundos * 1_000_000_000L;
        while (!condicao.getAsBoolean() && System.nanoTime() < fim) {
            // idleFor moves the looper's fake clock 10 ms and runs what is due. The real sleep
            // lets server and worker threads make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checks once more after the loop, so a timeout fails with this message.
        assertTrue("condition not met in " + segundos + " s", condicao.getAsBoolean());
    }
}
