package com.aliyun.odps.agentic.session;

/** Hooks a host sets on a run; every hook has a default that leaves the loop as it is. */
public interface RunPolicy {

    RunPolicy DEFAULT = new RunPolicy() {
    };
}
