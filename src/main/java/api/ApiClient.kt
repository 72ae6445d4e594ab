package api

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

// Resposta do painel: código HTTP e corpo em texto.
class ApiResponse(@JvmField val code: Int, @JvmField val body: String)

/**
 * One class in the three roles its callers give it: ApiClient(Context) holds the settings
 * ("servidor", "chave", "marca", "som"), ApiClient(ApiClient) talks to the panel with the stored
 * key, and ApiClient(File) is the impressions log, a JSON array in that file.
 */
class ApiClient private constructor(@JvmField val store: Any, settings: SharedPreferences?) {
    lateinit var prefs: SharedPreferences

    init {
        if (settings != null) prefs = settings
    }

    private constructor(settings: SharedPreferences) : this(settings, settings)
    constructor(context: Context) : this(context.getSharedPreferences("config", Context.MODE_PRIVATE))
    constructor(settings: ApiClient) : this(settings.prefs)
    constructor(file: File) : this(file, null)

    // Endereço do painel, sem a barra final.
    fun baseUrl(): String = (prefs.getString("servidor", null) ?: DEFAULT_SERVER).trimEnd('/')

    @Throws(IOException::class)
    fun request(method: String, path: String, body: JSONObject? = null, ifNoneMatch: String? = null): ApiResponse {
        val connection = URL(baseUrl() + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            prefs.getString("chave", null)?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            ifNoneMatch?.let { connection.setRequestProperty("If-None-Match", it) }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = connection.responseCode
            val stream = if (code >= 400) connection.errorStream else connection.inputStream
            return ApiResponse(code, stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: "")
        } finally {
            connection.disconnect()
        }
    }

    // Lê o registro de exibições; vazio quando o arquivo falta ou não se lê.
    fun lendoExposicoes(): JSONArray = synchronized(this) {
        try {
            JSONArray((store as File).readText())
        } catch (e: Exception) {
            JSONArray()
        }
    }

    // Acrescenta uma exibição ao registro.
    fun registrarExposicao(entrada: JSONObject) = synchronized(this) {
        (store as File).writeText(lendoExposicoes().put(entrada).toString())
    }

    companion object {
        const val DEFAULT_SERVER = "http://painel.local"
    }
}
