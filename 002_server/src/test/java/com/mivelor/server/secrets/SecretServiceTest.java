/*
 * Wires SecretController to SecretService and SecretRepository over a SQLite file in a temp
 * directory, with SecurityUtil's key directory set to the same place, and creates the schema
 * first. One test creates a value of kind secret and checks that it comes back masked, can be
 * revealed, and lists as granted once granted to a draft. The other checks that a path value is
 * shown unmasked and normalized, and that an unknown kind is refused.
 */
package com.mivelor.server.secrets;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.mivelor.server.secrets.api.SecretController;
import com.mivelor.server.util.SecurityUtil;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

class SecretServiceTest {

    @TempDir
    Path dir;

    private SecretController controller() {
        // SecurityUtil is pointed at the temp directory before the service is built.
        SecurityUtil.useKeyDirectory(dir);
        // With suppressClose true, SingleConnectionDataSource reuses one connection, so the schema
        // and every later query share one database.
        JdbcTemplate jdbc = new JdbcTemplate(new SingleConnectionDataSource("jdbc:sqlite:" + dir.resolve("udf.sqlite"), true));
        // The tables must exist before the repository is used.
        new SecretDatabaseInit(jdbc).init();
        return new SecretController(new SecretService(new SecretRepository(jdbc)));
    }

    @Test
    void secretIsCreatedMaskedRevealedAndGrantedToADraft() {
        SecretController api = controller();
        SecretService.SecretView created = api.create(
                new SecretController.CreateSecretRequest("DB_PASSWORD", "secret", "hunter2!", null)).getBody().getData();

        assertThat(created.masked()).isTrue();
        // The masked value must not contain the plaintext.
        assertThat(created.value()).doesNotContain("hunter2");
        assertThat(api.reveal(created.id()).getData()).containsEntry("value", "hunter2!");

        // After the grant, listing for draft-1 must show this secret as grantedToDraft.
        api.grant(created.id(), new SecretController.GrantRequest("draft-1", true));
        assertThat(api.list("draft-1").getData()).singleElement()
                .satisfies(v -> assertThat(v.grantedToDraft()).isTrue());
    }

    @Test
    void pathKindIsShownAsNormalizedPathAndUnknownKindIsRefused() {
        SecretController api = controller();
        SecretService.SecretView path = api.create(
                new SecretController.CreateSecretRequest("DATA_DIR", "path", "file:///data/x/../y", null)).getBody().getData();

        assertThat(path.masked()).isFalse();
        assertThat(path.value()).isEqualTo("/data/y");
        // token is not an accepted kind, and the exception message is the bare code
        // SECRET_KIND_INVALID.
        assertThatThrownBy(() -> api.create(new SecretController.CreateSecretRequest("X", "token", "v", null)))
                .hasMessage("SECRET_KIND_INVALID");
    }
}
