package com.mivelor.server.agent.core.hooks;

/**
 * Registry of agent hooks, optionally handed to the engine.
 */
public class HookRegistry {
}
