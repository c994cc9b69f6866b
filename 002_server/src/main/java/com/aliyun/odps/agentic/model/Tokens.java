package com.aliyun.odps.agentic.model;

/** Token counts of one model call, or their sum over a run. */
public record Tokens(int input, int output, int reasoning, int cacheRead, int cacheWrite) {

    public static Tokens empty() {
        return new Tokens(0, 0, 0, 0, 0);
    }

    public int total() {
        // Cache reads and writes are not counted in the total.
        return input + output + reasoning;
    }

    public Tokens add(Tokens other) {
        // Adding null changes nothing. The sums are plain int additions.
        if (other == null) return this;
        return new Tokens(input + other.input, output + other.output, reasoning + other.reasoning,
                cacheRead + other.cacheRead, cacheWrite + other.cacheWrite);
    }
}
