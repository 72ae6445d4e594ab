/*
 * Describes one playlist entry: its id, type, source url, name and display duration, plus an
 * optional size, an active flag and optional scheduling fields for dates, days and times. Equality
 * and hashing cover all twelve fields. getFileName derives a bare file name from the url.
 */
package app.display;

import kotlin.jvm.internal.Intrinsics;

public final class PlaylistItem {
    public final int id;
    public final String type;
    public final String url;
    public final String name;
    /**
     * Seconds a photo stays on screen. FrameSwapTask raises values below 1 to 1.
     */
    public final int durationSec;
    /**
     * May be null, and equality and the hash both allow that.
     */
    public final Long size;
    public final boolean active;
    /**
     * The five scheduling strings may be null. Nothing in this class reads their format.
     */
    public final String startDate;
    public final String endDate;
    public final String days;
    public final String startTime;
    public final String endTime;

    public PlaylistItem(int id, String type, String url, String name, int durationSec, Long size, boolean active, String startDate, String endDate, String days, String startTime, String endTime) {
        this.id = id;
        this.type = type;
        this.url = url;
        this.name = name;
        this.durationSec = durationSec;
        this.size = size;
        this.active = active;
        this.startDate = startDate;
        this.endDate = endDate;
        this.days = days;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public final boolean equals(Object o) {
        // An identical reference is equal without checking fields.
        if (this != o) {
            if (!(o instanceof PlaylistItem)) {
                return false;
            }
            PlaylistItem other = (PlaylistItem) o;
            // Fields are compared in declaration order, and the check stops at the first
            // difference.
            if (this.id != other.id) {
                return false;
            }
            if (!Intrinsics.areEqual(this.type, other.type)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.url, other.url)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.name, other.name)) {
                return false;
            }
            if (this.durationSec != other.durationSec) {
                return false;
            }
            if (!Intrinsics.areEqual(this.size, other.size)) {
                return false;
            }
            if (this.active != other.active) {
                return false;
            }
            if (!Intrinsics.areEqual(this.startDate, other.startDate)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.endDate, other.endDate)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.days, other.days)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.startTime, other.startTime)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.endTime, other.endTime)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // type, url and name are hashed with no null checks, so a null in any of them throws here.
        // Every later nullable field adds 0 for null.
        int withUrl = (Integer.hashCode(this.id) * 31 + this.type.hashCode()) * 31 + this.url.hashCode();
        int withDuration = ((withUrl * 31) + this.name.hashCode()) * 31 + Integer.hashCode(this.durationSec);
        Long size = this.size;
        int withSize = (withDuration * 31) + (size == null ? 0 : size.hashCode());
        // Boolean.hashCode gives 1231 for true and 1237 for false.
        int withActive = (withSize * 31) + Boolean.hashCode(this.active);
        String s = this.startDate;
        int withStartDate = (withActive * 31) + (s == null ? 0 : s.hashCode());
        String s2 = this.endDate;
        int withEndDate = (withStartDate * 31) + (s2 == null ? 0 : s2.hashCode());
        String s3 = this.days;
        int withDays = (withEndDate * 31) + (s3 == null ? 0 : s3.hashCode());
        String s4 = this.startTime;
        int withStartTime = (withDays * 31) + (s4 == null ? 0 : s4.hashCode());
        String s5 = this.endTime;
        return (withStartTime * 31) + (s5 != null ? s5.hashCode() : 0);
    }

    @Override
    public final String toString() {
        // The field labels differ from the Java names, for example tipo for type and duracao for
        // durationSec.
        return "Item(id=" + this.id + ", tipo=" + this.type + ", url=" + this.url + ", nome=" + this.name + ", duracao=" + this.durationSec + ", tamanho=" + this.size + ", ativo=" + this.active + ", dataInicio=" + this.startDate + ", dataFim=" + this.endDate + ", dias=" + this.days + ", horaInicio=" + this.startTime + ", horaFim=" + this.endTime + ")";
    }

    public final String getFileName() {
        // For example, media/a.mp4 gives a.mp4. A url ending in '/' gives an empty name.
        String fileName = this.url;
        // The name is what follows the last '/'; a url without one is the name itself.
        int index = fileName.lastIndexOf('/');
        if (index != -1) {
            fileName = fileName.substring(index + 1);
        }
        return fileName;
    }
}
