package com.mivelor.stubs.maxcompute;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.aliyun.odps.Column;
import com.aliyun.odps.Instance;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.account.AliyunAccount;
import com.aliyun.odps.task.SQLTask;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The MaxCompute stand-in as the server's SDK calls it: SQL runs, rows come back, bad SQL fails. */
class MaxComputeStandInTest {

    @Test
    void sqlTasksRunOnTheStandIn(@TempDir Path dir) throws Exception {
        MaxComputeStandIn standIn = MaxComputeStandIn.start(0, dir);
        try {
            Odps odps = new Odps(new AliyunAccount("ak", "sk"));
            odps.setEndpoint("http://127.0.0.1:" + standIn.port() + "/api");
            odps.setDefaultProject("demo");
            SQLTask.run(odps, "CREATE TABLE t (id BIGINT, name STRING) LIFECYCLE 7;").waitForSuccess();
            SQLTask.run(odps, "INSERT INTO TABLE t VALUES (1, 'a'), (2, 'b');").waitForSuccess();
            Instance select = SQLTask.run(odps, "SELECT id, name FROM t ORDER BY id;");
            select.waitForSuccess();

            assertThat(SQLTask.getResult(select)).extracting(r -> r.getString("name")).containsExactly("a", "b");
            assertThat(odps.tables().get("t").getSchema().getColumns()).extracting(Column::getName)
                    .containsExactly("id", "name");
            Instance bad = SQLTask.run(odps, "SELEC 1;");
            assertThatThrownBy(bad::waitForSuccess).isInstanceOf(OdpsException.class).hasMessageContaining("syntax error");
        } finally {
            standIn.stop();
        }
    }
}
