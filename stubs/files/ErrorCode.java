// Stand-in for the file_selector_android Flutter plugin (a pub package, served by no Maven registry):
// its GeneratedFileSelectorApi.FileSelectorExceptionCode.
package files;

public enum ErrorCode {
    ILLEGAL_ARGUMENT_EXCEPTION
}
