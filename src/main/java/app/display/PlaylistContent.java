/*
 * Holds one fetched playlist: its version, whether a playlist exists, the items, and an optional
 * server time and timezone offset. Equality compares all five fields, and the comparison treats
 * two nulls as equal.
 */
package app.display;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class PlaylistContent {
    public final String version;
    public final boolean hasPlaylist;
    public final List<PlaylistItem> items;
    public final Long nowMs;
    public final Integer timezoneOffsetMin;

    public PlaylistContent(String version, boolean hasPlaylist, List<PlaylistItem> items, Long nowMs, Integer timezoneOffsetMin) {
        this.version = version;
        this.hasPlaylist = hasPlaylist;
        this.items = items;
        this.nowMs = nowMs;
        this.timezoneOffsetMin = timezoneOffsetMin;
    }

    @Override
    public final boolean equals(Object o) {
        // The same reference skips straight to true.
        if (this != o) {
            if (!(o instanceof PlaylistContent)) {
                return false;
            }
            PlaylistContent other = (PlaylistContent) o;
            if (!Intrinsics.areEqual(this.version, other.version)) {
                return false;
            }
            if (this.hasPlaylist != other.hasPlaylist) {
                return false;
            }
            if (!Intrinsics.areEqual(this.items, other.items)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.nowMs, other.nowMs)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.timezoneOffsetMin, other.timezoneOffsetMin)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash folds the fields in declaration order with a multiplier of 31, using 1231 and
        // 1237 for true and false. A null version or items throws NullPointerException here.
        int withItems = ((this.version.hashCode() * 31 + (this.hasPlaylist ? 1231 : 1237)) * 31 + this.items.hashCode()) * 31;
        Long nowMs = this.nowMs;
        // A null nowMs or offset adds 0.
        int withNow = (withItems + (nowMs == null ? 0 : nowMs.hashCode())) * 31;
        Integer offset = this.timezoneOffsetMin;
        return withNow + (offset != null ? offset.hashCode() : 0);
    }

    @Override
    public final String toString() {
        // The field labels differ from the Java field names, so searches in the logs must use
        // these labels.
        return "Conteudo(versao=" + this.version + ", temPlaylist=" + this.hasPlaylist + ", itens=" + this.items + ", agoraMs=" + this.nowMs + ", fusoMin=" + this.timezoneOffsetMin + ")";
    }
}
