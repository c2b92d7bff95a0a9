/*
 * Mutable pair of pod and provider identifiers; toString prints both, showing null for a field set
 * to null.
 */
package com.volcengine.cloudgame.cgengine;

public class PodInfo {
    public String podId;
    public String providerId;

    public PodInfo(String podId, String providerId) {
        this.podId = podId;
        this.providerId = providerId;
    }

    @Override
    public String toString() {
        return "PodInfo{podId=" + this.podId + ", providerId=" + this.providerId + "}";
    }
}
