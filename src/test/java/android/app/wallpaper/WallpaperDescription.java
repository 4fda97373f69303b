package android.app.wallpaper;

/**
 * Robolectric 4.18.1's shadow of WallpaperManager names this class of SDK 36 in its methods; SDK 35
 * has none, so the shadow could not load. This empty class lets it load; nothing uses it.
 */
public final class WallpaperDescription {
}
