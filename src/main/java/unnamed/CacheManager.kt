package unnamed

import android.content.Context
import com.rc.common.app.App
import java.io.File

/**
 * A small string cache kept as files in one directory, one file per key. Entries read once are
 * kept in memory until refresh(). There is one instance per directory.
 */
class CacheManager private constructor(private val dir: File) {

    private val memory = HashMap<String, String?>()

    private fun fileOf(key: String) = File(dir, key.hashCode().toString())

    @Synchronized
    fun put(key: String, value: String) {
        dir.mkdirs()
        fileOf(key).writeText(value)
        memory[key] = value
    }

    @Synchronized
    fun getString(key: String): String? {
        return memory.getOrPut(key) { fileOf(key).takeIf { it.exists() }?.readText() }
    }

    @Synchronized
    fun remove(key: String) {
        fileOf(key).delete()
        memory.remove(key)
    }

    /**
     * Deletes every cached entry, that is every plain file of the directory.
     */
    @Synchronized
    fun clear() {
        dir.listFiles()?.filter { it.isFile }?.forEach { it.delete() }
        memory.clear()
    }

    /**
     * Forgets what was read, so the next reads come from the files again.
     */
    @Synchronized
    fun refresh() {
        memory.clear()
    }

    companion object {
        private val caches = HashMap<String, CacheManager>()

        /**
         * The cache kept in the context's cacheDir (the application's when null).
         */
        @JvmStatic
        fun get(context: Context?): CacheManager = get((context ?: App.app).cacheDir)

        /**
         * The cache kept in the given directory (the application's cacheDir when null).
         */
        @JvmStatic
        fun get(dir: File?): CacheManager {
            val cacheDir = dir ?: App.app.cacheDir
            synchronized(caches) {
                return caches.getOrPut(cacheDir.absolutePath) { CacheManager(cacheDir) }
            }
        }
    }
}
