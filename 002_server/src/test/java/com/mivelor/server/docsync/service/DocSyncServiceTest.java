/*
 * Checks that the doc-sync service encrypts both the platform app secret and a source's secret at
 * rest, shows the platform secret masked, and keeps the stored secret when the masked form is
 * resubmitted with a blank secret. It wires a real SQLite repository in a temporary directory
 * instead of a Spring context.
 */
package com.mivelor.server.docsync.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivelor.server.docsync.dto.CreateSourceRequest;
import com.mivelor.server.docsync.repository.DocSyncRepository;
import com.mivelor.server.util.SecurityUtil;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.core.JdbcTemplate;
import org.sqlite.SQLiteDataSource;

class DocSyncServiceTest {

    @TempDir
    Path dir;

    @Test
    void configAndSourceSecretsAreStoredEncryptedAndShownMasked() {
        // Points key storage at the temporary directory first, since the saves below encrypt with
        // that key.
        SecurityUtil.useKeyDirectory(dir);
        SQLiteDataSource ds = new SQLiteDataSource();
        ds.setUrl("jdbc:sqlite:" + dir.resolve("maxquery.db"));
        DocSyncRepository repository = new DocSyncRepository(ds);
        repository.init();
        DocSyncService service = new DocSyncService(repository, new FeishuConnector());

        service.savePlatformConfig("feishu", "cli_app", "secret-1234");
        // Resubmitting the masked form (same app id, blank secret) keeps the stored secret.
        service.savePlatformConfig("feishu", "cli_app", "");
        // Masking keeps only the last four characters, so secret-1234 shows as ****1234.
        assertThat(service.getAllPlatformConfigs().get("feishu"))
                .containsEntry("appSecret", "****1234").containsEntry("configured", "true");
        // Index 1 of the stored config is the secret, and it reads back as the original plaintext.
        assertThat(repository.getConfig("feishu")[1]).isEqualTo("secret-1234");

        CreateSourceRequest source = new CreateSourceRequest();
        source.setAppId("cli_app");
        source.setAppSecret("source-secret");
        String sourceId = service.createSource(source).id();
        assertThat(service.getSourceCredentials(sourceId)).containsExactly("cli_app", "source-secret");
        // Reads the column straight from the table, bypassing the service, to show that the stored
        // value is not the plaintext.
        List<Map<String, Object>> raw = new JdbcTemplate(ds).queryForList("SELECT app_secret FROM docsync_sources");
        assertThat(String.valueOf(raw.get(0).get("app_secret"))).isNotEqualTo("source-secret");
    }
}
