/*
 * Builds accounts from external credentials. A command printing JSON with a security token gives
 * an STS account. key=value lines parsed directly give an ALIYUN account. A command that exits
 * with status 1 fails with IllegalStateException.
 */
package com.mivelor.server.credentials;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.aliyun.odps.account.Account;

import org.junit.jupiter.api.Test;

class ExternalCredentialsProviderTest {

    @Test
    void signsWithWhatTheCommandPrints() {
        // echo prints the JSON on standard output, and the provider's account is built from that
        // output.
        Account account = new ExternalCredentialsProvider(
                "echo {\"AccessKeyId\":\"id1\",\"AccessKeySecret\":\"secret1\",\"SecurityToken\":\"token1\"}", 60).getOdpsAccount();
        assertThat(account.getType()).isEqualTo(Account.AccountProvider.STS);
        assertThat(account.getCredentials().getAccessKeyId()).isEqualTo("id1");

        assertThat(ExternalCredentialsProvider.parse("access_id=id2\naccess_key=secret2\n").getType())
                .isEqualTo(Account.AccountProvider.ALIYUN);
        // The false command exits with status 1, so the message must contain exit 1.
        assertThatThrownBy(() -> new ExternalCredentialsProvider("false", 60).getOdpsAccount())
                .isInstanceOf(IllegalStateException.class).hasMessageContaining("exit 1");
    }
}
