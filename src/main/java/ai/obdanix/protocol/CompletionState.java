/*
 * Three end states a job can report: finished, cancelled or failed.
 */
package ai.obdanix.protocol;

public enum CompletionState {
    
    COMPLETED,
    
    CANCELLED,
    
    ERROR
}
