/*
 * Turns the panel's playlist JSON into a PlaylistContent. Each entry of "itens" becomes a
 * PlaylistItem, in order. The top level then gives the version, the "tem_playlist" flag, the
 * server clock and the time-zone offset. A missing "itens" array yields an empty item list.
 */
package parser;

import app.display.PlaylistContent;
import app.display.PlaylistItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Reads the panel's playlist answer (and the saved playlist.json); absent optional fields are null. */
public final class PlaylistParser {
    private PlaylistParser() {}

    public static PlaylistContent parse(JSONObject json) throws JSONException {
        List<PlaylistItem> items = new ArrayList<>();
        JSONArray itens = json.optJSONArray("itens");
        // The null test is part of the loop condition, so an absent or non-array "itens" gives
        // zero items instead of a NullPointerException.
        for (int i = 0; itens != null && i < itens.length(); i++) {
            JSONObject o = itens.getJSONObject(i);
            // "id", "tipo" and "url" are required: getInt and getString throw JSONException, which
            // fails the whole parse. "duracao" defaults to 0, "ativo" to true, and an absent or
            // null "tamanho" becomes null.
            items.add(new PlaylistItem(o.getInt("id"), o.getString("tipo"), o.getString("url"), o.optString("nome"),
                    o.optInt("duracao"), o.isNull("tamanho") ? null : o.getLong("tamanho"), o.optBoolean("ativo", true),
                    text(o, "data_inicio"), text(o, "data_fim"), text(o, "dias"), text(o, "hora_inicio"), text(o, "hora_fim")));
        }
        // isNull is true both for an absent key and for a JSON null, so either case gives a null
        // Long.
        Long agora = json.isNull("agora_ms") ? null : json.getLong("agora_ms");
        Integer fuso = json.isNull("fuso_offset_min") ? null : json.getInt("fuso_offset_min");
        // A missing "versao" becomes optString's empty string, and a missing "tem_playlist" counts
        // as true.
        return new PlaylistContent(json.optString("versao"), json.optBoolean("tem_playlist", true), items, agora, fuso);
    }

    /**
     * Returns null when the field is absent or JSON null, and the value as text otherwise; a
     * number becomes its string form.
     */
    private static String text(JSONObject o, String name) {
        return o.isNull(name) ? null : o.optString(name);
    }
}
