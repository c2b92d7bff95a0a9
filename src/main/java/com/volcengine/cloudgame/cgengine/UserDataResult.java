/*
 * Immutable record of one user data operation: its type, its status, the cloud and local paths,
 * two size counts and a time in milliseconds.
 */
package com.volcengine.cloudgame.cgengine;

public class UserDataResult {
    public final String opType;
    public final String status;
    public final String cloudPath;
    public final String localPath;
    public final long size;
    public final long dataSize;
    public final long timeMs;

    public UserDataResult(String opType, String status, String cloudPath, String localPath, long size, long dataSize, long timeMs) {
        this.opType = opType;
        this.status = status;
        this.cloudPath = cloudPath;
        this.localPath = localPath;
        this.size = size;
        this.dataSize = dataSize;
        this.timeMs = timeMs;
    }

    @Override
    public String toString() {
        // Produces the form "op status cloud -> local size:N data:N time:N"; a null string field
        // prints as null.
        return this.opType + " " + this.status + " " + this.cloudPath + " -> " + this.localPath + " size:" + this.size
                + " data:" + this.dataSize + " time:" + this.timeMs;
    }
}
