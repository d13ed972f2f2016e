package permission;

/** Outcome of a location permission request. */
public enum PermissionResult {
    GRANTED,
    UPGRADE_TO_FINE,
    DENIED
}
