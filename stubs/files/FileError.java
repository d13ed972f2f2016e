// Stand-in for the file_selector_android Flutter plugin (a pub package, served by no Maven registry):
// its GeneratedFileSelectorApi.FileSelectorNativeException, the error a picked file carries.
package files;

public final class FileError {
    public final ErrorCode code;
    public final String message;

    public FileError(ErrorCode code, String message) {
        this.code = code;
        this.message = message;
    }
}
