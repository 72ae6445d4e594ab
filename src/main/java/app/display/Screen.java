package app.display;

/** What MediaSyncManager holds of the screen; MainActivity implements it and callers cast to it. */
public interface Screen {
}
