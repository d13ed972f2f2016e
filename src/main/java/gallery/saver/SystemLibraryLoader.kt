/*
 * Gives ReLinker the platform's own loading: names go to System.loadLibrary, paths go to
 * System.load, and the ABIs come from the device.
 */
package gallery.saver

import android.os.Build
import com.getkeepsafe.relinker.ReLinker

/** Loads native libraries through System, by name or by path. */
class SystemLibraryLoader : ReLinker.LibraryLoader {
    override fun loadLibrary(libraryName: String) {
        System.loadLibrary(libraryName)
    }

    override fun loadPath(libraryPath: String) {
        System.load(libraryPath)
    }

    override fun mapLibraryName(libraryName: String): String {
        // A name already in file form, like libfoo.so, is kept as it is; foo maps to libfoo.so.
        if (libraryName.startsWith("lib") && libraryName.endsWith(".so")) {
            return libraryName
        }
        return System.mapLibraryName(libraryName)
    }

    override fun unmapLibraryName(mappedLibraryName: String): String {
        // Cuts three characters from each end by position, so libfoo.so gives foo.
        return mappedLibraryName.substring(3, mappedLibraryName.length - 3)
    }

    override fun supportedAbis(): Array<String> {
        return Build.SUPPORTED_ABIS
    }
}
