/*
 * Builds a vibration pattern as an ordered list of timing and amplitude steps. add chains, and c()
 * and a() export the timings and the amplitudes as parallel JSON arrays in insertion order.
 */
package com.volcengine.cloudgame.cgengine;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class Vibration {
    private final List<OneVibration> steps = new ArrayList<>();

    public Vibration add(long timing, int amplitude) {
        this.steps.add(new OneVibration(timing, amplitude));
        return this;
    }

    /**
     * Returns the live list, so a caller's edits change this pattern.
     */
    public List<OneVibration> b() {
        return this.steps;
    }

    public JSONArray c() {
        JSONArray timings = new JSONArray();
        for (OneVibration step : this.steps) {
            timings.put(step.timing);
        }
        return timings;
    }

    /**
     * Index i here pairs with index i of c(), since both walk the same list.
     */
    public JSONArray a() {
        JSONArray amplitudes = new JSONArray();
        for (OneVibration step : this.steps) {
            amplitudes.put(step.amplitude);
        }
        return amplitudes;
    }

    public static class OneVibration {
        public final long timing;
        public final int amplitude;

        public OneVibration(long timing, int amplitude) {
            this.timing = timing;
            this.amplitude = amplitude;
        }
    }
}
