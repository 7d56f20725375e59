package android.app.wallpaper;

/**
 * Test host shim: Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 class, which
 * the SDK 35 framework jar lacks; without it WallpaperManager cannot load under Robolectric.
 */
public final class WallpaperDescription {
}
