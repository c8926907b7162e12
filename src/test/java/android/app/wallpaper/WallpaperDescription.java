package android.app.wallpaper;

/**
 * Robolectric 4.18.1's WallpaperManager shadow names this Android 16 (SDK 36) class, which the
 * SDK 35 framework the tests run on lacks; without it WallpaperManager cannot load in a test.
 * An empty class of that name is all the shadow needs on SDK 35.
 */
public final class WallpaperDescription {
}
