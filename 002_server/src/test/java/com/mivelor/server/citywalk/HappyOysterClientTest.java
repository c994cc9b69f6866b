package com.mivelor.server.citywalk;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;

class HappyOysterClientTest {

    @Test
    void onlyHttpsMaasGatewayHostsAreTrusted() {
        assertThat(HappyOysterClient.normalizeAppGatewayOrigin("ws-1.Maas.aliyuncs.com/api/v2?x=1"))
                .isEqualTo("https://ws-1.maas.aliyuncs.com");
        for (String bad : new String[]{"http://ws-1.maas.aliyuncs.com", "https://127.0.0.1", "https://evilmaas.aliyuncs.com",
                "https://ws-1.maas.aliyuncs.com:8443", "https://u@ws-1.maas.aliyuncs.com", " "}) {
            assertThatThrownBy(() -> HappyOysterClient.normalizeAppGatewayOrigin(bad)).isInstanceOf(HappyOysterException.class);
        }
    }
}
