/*
 * Runs the Hologres and StarRocks data-source providers against real databases named by
 * environment variables. Each test checks the name that testConnection reports (and the owner, for
 * Hologres), then creates, fills and queries a temporary table through a client's DataSource. A
 * third test needs no database and checks that StarRocks rejects a host containing URL syntax.
 * form turns a variable into the field map each provider expects, using a different key pair for
 * the credentials of each provider.
 */
package com.mivelor.server.plugin.builtin;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.mivelor.server.dto.ProjectResponse;
import com.mivelor.server.plugin.DataSourceClient;
import com.mivelor.server.plugin.DataSourceProvider;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;

/**
 * Hologres runs on PostgreSQL and StarRocks on MariaDB; each database is named by an environment
 * variable {@code host:port/database:user:password} (see README), and its test is skipped without it.
 */
class JdbcDataSourceProvidersTest {

    private static Map<String, Object> form(String env, String userKey, String passwordKey) {
        // The limit of 4 keeps any colons in the password inside parts[3]. For example,
        // h:5432/db:u:p:q gives host h, port 5432/db, user u and password p:q. A colon in the host
        // or user would shift every later field.
        String[] parts = System.getenv(env).split(":", 4);
        // Splits at the first slash only, separating port from database even if the database name
        // contains a slash.
        String[] portDb = parts[1].split("/", 2);
        // The port stays a String. Map.of throws if a key repeats, so userKey and passwordKey must
        // differ from host, port and database.
        return Map.of("host", parts[0], "port", portDb[0], "database", portDb[1], userKey, parts[2], passwordKey, parts[3]);
    }

    private static long countRows(DataSourceProvider provider, Map<String, Object> form) throws Exception {
        // try-with-resources closes the connection first and the client after it.
        try (DataSourceClient client = provider.createClient(form);
             Connection conn = client.getDataSource().getConnection()) {
            // A temporary table exists only in this connection's session, so all three statements
            // must share one connection and nothing is left behind.
            conn.createStatement().execute("CREATE TEMPORARY TABLE probe_rows (id INT)");
            conn.createStatement().execute("INSERT INTO probe_rows VALUES (1), (2), (3)");
            // Rows 1, 2 and 3 are inserted and id > 1 keeps 2 and 3, so the count is 2.
            ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM probe_rows WHERE id > 1");
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    @EnabledIfEnvironmentVariable(named = "MAXQUERY_TEST_POSTGRES", matches = ".+")
    void hologresConnectionTestsOkAndRunsAQueryOnPostgres() throws Exception {
        HologresProvider provider = new HologresProvider();
        Map<String, Object> form = form("MAXQUERY_TEST_POSTGRES", "accessKeyId", "accessKeySecret");

        ProjectResponse result = provider.testConnection(form);

        assertThat(result.getName()).isEqualTo(form.get("database"));
        // The access key id, which holds the database user here, is expected back as the owner.
        assertThat(result.getOwner()).isEqualTo(form.get("accessKeyId"));
        assertThat(countRows(provider, form)).isEqualTo(2);
    }

    @Test
    @EnabledIfEnvironmentVariable(named = "MAXQUERY_TEST_MARIADB", matches = ".+")
    void starRocksConnectionTestsOkAndRunsAQueryOnMariaDb() throws Exception {
        StarRocksProvider provider = new StarRocksProvider();
        Map<String, Object> form = form("MAXQUERY_TEST_MARIADB", "username", "password");

        assertThat(provider.testConnection(form).getName()).isEqualTo(form.get("database"));
        assertThat(countRows(provider, form)).isEqualTo(2);
    }

    @Test
    void starRocksRefusesHostsThatWouldRewriteTheJdbcUrl() {
        // The host carries a slash, a question mark and a hash. These would add a path, parameters
        // and a fragment to the JDBC URL, so createClient must throw IllegalArgumentException
        // instead.
        assertThatThrownBy(() -> new StarRocksProvider().createClient(
                Map.of("host", "db/evil?allowLoadLocalInfile=true#", "port", "9030", "username", "u", "password", "p")))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("Invalid StarRocks host");
    }
}
