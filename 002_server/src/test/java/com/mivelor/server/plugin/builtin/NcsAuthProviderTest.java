/*
 * Tests NcsAuthProvider's listAccounts action by overriding its package-private process launcher,
 * so bash prints a fixed authorizations table or exits with a chosen code. One test checks that
 * only identity rows whose TargetId is odps-user:::buc-user followed by an all-digit id become
 * employee accounts. The other checks that a non-zero exit surfaces as IllegalStateException
 * carrying the code.
 */
package com.mivelor.server.plugin.builtin;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class NcsAuthProviderTest {

    private static NcsAuthProvider printing(String script) {
        return new NcsAuthProvider() {
            @Override
            Process startListAccountsProcess() throws IOException {
                // redirectErrorStream merges stderr into stdout, so everything the script writes
                // reaches one stream.
                return new ProcessBuilder("bash", "-c", script).redirectErrorStream(true).start();
            }
        };
    }

    @Test
    void listAccountsKeepsOnlyOdpsUserIdentitiesFromTheAuthorizationsTable() {
        String table = "Id      Name              TargetType  TargetId\n"
                + "------  ----------------  ----------  --------\n"
                + "a-1     odps user 123456  identity    odps-user:::buc-user/123456\n"
                + "a-2     some role         role        acs:ram::1:role/x\n"
                + "a-3     odps user bad     identity    odps-user:::buc-user/12ab\n";
        // The Java \n escapes are already real newlines inside the single quotes bash receives.
        // The table contains no quotes or percent signs that printf or the shell would interpret.
        Object accounts = printing("printf '" + table + "'").invokeAction("listAccounts", Map.of());

        // Row a-2 is a role and a-3's id 12ab contains letters, so only 123456 remains. It serves
        // as both id and displayName.
        assertThat(accounts).isEqualTo(List.of(Map.of("id", "123456", "type", "employee", "displayName", "123456")));
    }

    @Test
    void listAccountsReportsAFailingNcsWithItsExitCode() {
        // The message must contain 退出码 (exit code) followed by the script's status, 7.
        assertThatThrownBy(() -> printing("exit 7").invokeAction("listAccounts", Map.of()))
                .isInstanceOf(IllegalStateException.class).hasMessageContaining("退出码 7");
    }
}
