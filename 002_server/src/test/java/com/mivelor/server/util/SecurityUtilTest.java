package com.mivelor.server.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SecurityUtilTest {

    @TempDir
    Path dataDir;

    @Test
    void roundTripsWithTheKeyKeptInTheDataDirAndRefusesPlainText() {
        SecurityUtil.useKeyDirectory(dataDir);
        String cipher = SecurityUtil.encrypt("sk-secret-value");

        assertThat(cipher).isNotEqualTo("sk-secret-value");
        assertThat(dataDir.resolve("credential.key")).exists();
        assertThat(SecurityUtil.decrypt(cipher)).isEqualTo("sk-secret-value");
        // what CredentialAtRestMigration takes for legacy plaintext: base64-looking and other text alike
        assertThatThrownBy(() -> SecurityUtil.decrypt("sk-secret-value")).isInstanceOf(RuntimeException.class);
        assertThatThrownBy(() -> SecurityUtil.decrypt("QUJDREVGR0hJSktMTU5PUFFSU1RVVldYWVo0NTY3ODkw"))
                .isInstanceOf(RuntimeException.class);
    }
}
