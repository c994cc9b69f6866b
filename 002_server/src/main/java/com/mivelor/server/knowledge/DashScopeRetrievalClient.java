/*
 * Exposes the memory library's DashScope retrieval client in this package, passing the key and
 * optional URL straight through.
 */
package com.mivelor.server.knowledge;

/** 包装类，委托给 com.aliyun.odps.agentic.memory.knowledge.DashScopeRetrievalClient。 */
public class DashScopeRetrievalClient extends com.aliyun.odps.agentic.memory.knowledge.DashScopeRetrievalClient {
    public DashScopeRetrievalClient(String key) { super(key); }
    public DashScopeRetrievalClient(String key, String url) { super(key, url); }
}
