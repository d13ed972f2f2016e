// Stand-in for the sqflite plugin's com.tekartik.sqflite.operation.OperationResult: where a database
// operation's result or error goes.
package com.tekartik.sqflite.operation;

public interface OperationResult {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object data);
}
