// Stand-in for the file_selector_android Flutter plugin (a pub package, served by no Maven registry):
// its GeneratedFileSelectorApi.FileResponse, one picked file read into memory.
package files;

public final class FileInfo {
    public final String path;
    public final String mimeType;
    public final String name;
    public final int size;
    public final byte[] bytes;
    public final FileError error;

    public FileInfo(String path, String mimeType, String name, int size, byte[] bytes, FileError error) {
        this.path = path;
        this.mimeType = mimeType;
        this.name = name;
        this.size = size;
        this.bytes = bytes;
        this.error = error;
    }
}
