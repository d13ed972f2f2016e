package permission;

/** Asks for permissions and logs the answers under its tag. */
public final class PermissionHelper {
    public final String tag;

    public PermissionHelper(String tag) {
        this.tag = tag;
    }
}
