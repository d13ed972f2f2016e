/*
 * Defines the remote operations: starting sessions, cancelling and fetching tasks, uploading files
 * and querying tasks, each reporting through a ResponseCallback instead of returning a value.
 */
package ai.obdanix.live;

public interface RemoteService {

    void startSession(SessionRequest request, ResponseCallback callback);

    void cancelTask(long taskId, ResponseCallback callback);

    void uploadFile(FileUploadRequest request, ResponseCallback callback);

    void fetchTaskResult(long taskId, ResponseCallback callback);

    void queryTask(TaskQuery request, ResponseCallback callback);
}
