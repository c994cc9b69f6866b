package com.mivelor.server.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivelor.server.StartedServerTest;

import java.net.http.HttpRequest;

import org.junit.jupiter.api.Test;

class NetworkProxyControllerTest extends StartedServerTest {

    @Test
    void savesTheProxySettingAndReadsItBack() throws Exception {
        String body = "{\"httpProxy\":\"http://127.0.0.1:3128\",\"noProxy\":\"localhost\"}";
        assertThat(send(request("/api/v1/network/proxy").header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofString(body))).body()).contains("\"success\":true");
        assertThat(get("/api/v1/network/proxy").body()).contains("3128").contains("127.0.0.1");
    }
}
