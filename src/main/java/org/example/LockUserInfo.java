package org.example;

/***
 * This class stores information which is used for locking user who executed process
 */
public class LockUserInfo {
    private int processID;
    /**
     * Zero means nothing matched; positive values are the LOCK_TYPE constants of ProcessInspector,
     * and only those lead to a lock.
     */
    private int lockType;
    private String executionPath;

    public int getProcessID() {
        return processID;
    }

    public void setProcessID(int processID) {
        this.processID = processID;
    }

    public int getLockType() {
        return lockType;
    }

    public void setLockType(int lockType) {
        this.lockType = lockType;
    }

    public String getExecutionPath() {
        return executionPath;
    }

    public void setExecutionPath(String executionPath) {
        this.executionPath = executionPath;
    }
}
