/*
 * Accumulates per-session counters under one lock: distinct remote users, frames with their total
 * write time, lost frames, and per-name event counts and summed durations. release writes them as
 * a single summary line and then zeroes everything. Each summary therefore covers only the time
 * since the last reset or release.
 */
package app.rtc.engine;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import app.report.EventLogger;

public class StatsReporter {
    /**
     * A set, so a user added twice is counted once in the summary.
     */
    private final Set<String> users = new HashSet<>();
    /**
     * TreeMap keeps the names sorted, which gives a stable order in the summary.
     */
    private final Map<String, Integer> events = new TreeMap<>();
    private final Map<String, Long> eventDurations = new TreeMap<>();
    private long frames;
    private long lostFrames;
    private long writeTimeMs;

    public synchronized void reset() {
        this.users.clear();
        this.events.clear();
        this.eventDurations.clear();
        this.frames = 0;
        this.lostFrames = 0;
        this.writeTimeMs = 0;
    }

    public synchronized void addUser(String uid) {
        this.users.add(uid);
    }

    public synchronized void removeUser(String uid) {
        this.users.remove(uid);
    }

    public synchronized void recordFrame(long writeTimeMs) {
        this.frames++;
        this.writeTimeMs += writeTimeMs;
    }

    public synchronized void recordFrameLoss(int count) {
        this.lostFrames += count;
    }

    public synchronized void recordEvent(String name) {
        Integer count = this.events.get(name);
        this.events.put(name, count == null ? 1 : count + 1);
    }

    /**
     * Also counts the event: recording "x" with 30 ms and then 20 ms leaves events {x=2} and
     * durations {x=50}.
     */
    public synchronized void recordEventDuration(String name, long durationMs) {
        recordEvent(name);
        Long total = this.eventDurations.get(name);
        this.eventDurations.put(name, total == null ? durationMs : total + durationMs);
    }

    public synchronized void release() {
        EventLogger.logSummary("frames=" + this.frames + " lost=" + this.lostFrames + " writeTimeMs=" + this.writeTimeMs
                + " users=" + this.users.size() + " events=" + this.events + " eventDurationsMs=" + this.eventDurations);
        reset();
    }
}
