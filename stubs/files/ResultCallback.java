// Stand-in for the file_selector_android Flutter plugin (a pub package, served by no Maven registry):
// its GeneratedFileSelectorApi.FileSelectorApi, the host API FileSelectorApiImpl implements (no
// member of it is called here).
package files;

public interface ResultCallback {
}
