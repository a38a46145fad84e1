/*
 * Application entry point that initialises Prefs, L10n and Appearance in that order and then
 * restores saved session tokens, all before any activity is created. It also serves as Coil's
 * singleton factory, so every image load in the app uses the one loader built in newImageLoader.
 */
package cn.ixvalia.nikap

import android.app.Application
import android.content.Context
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.Http
import cn.ixvalia.nikap.core.L10n
import cn.ixvalia.nikap.core.Prefs
import cn.ixvalia.nikap.ui.Appearance
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.Uri
import coil3.disk.DiskCache
import coil3.memory.MemoryCache
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import okio.Path.Companion.toOkioPath

class NikapApp : Application(), SingletonImageLoader.Factory {
    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
        L10n.init(this)
        Appearance.init()
        // Restore persisted session tokens.
        Account.restoreTokens()
    }

    // Single app-wide Coil loader with a disk + memory cache.
    // HTTP goes through Http.client.
    override fun newImageLoader(context: Context): ImageLoader =
        ImageLoader.Builder(context)
            .components {
                // The lambda returns Http.client when Coil needs a call factory, so image
                // downloads go through that shared client.
                add(
                    OkHttpNetworkFetcherFactory(callFactory = {
                        Http.client
                    }),
                )
            }
            .memoryCache {
                // The memory cache is capped at a quarter of the memory Coil judges available to
                // the app.
                MemoryCache.Builder()
                    .maxSizePercent(context, 0.25)
                    .build()
            }
            .diskCache {
                // Images are cached on disk under cacheDir/posters, capped at 300 MiB (314,572,800
                // bytes); the cache directory can be cleared by the system.
                DiskCache.Builder()
                    .directory(cacheDir.resolve("posters").toOkioPath())
                    .maxSizeBytes(300L * 1024 * 1024)
                    .build()
            }
            .build()
}
