// Stand-in for the file_selector_android Flutter plugin (a pub package, served by no Maven registry):
// its GeneratedFileSelectorApi.FileTypes, the MIME types and extensions a picker accepts.
package files;

import java.util.List;

public final class FileSelectorParams {
    public final List<String> acceptedTypes;
    public final List<String> extensions;

    public FileSelectorParams(List<String> acceptedTypes, List<String> extensions) {
        this.acceptedTypes = acceptedTypes;
        this.extensions = extensions;
    }
}
