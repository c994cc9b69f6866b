/*
 * Checks that SQLiteMessageStore writes a session's messages to a file and that a new store on the
 * same file reads them back. It also checks what clear does to the messages and to session
 * ownership.
 */
package com.aliyun.odps.agentic.session;

import static org.assertj.core.api.Assertions.assertThat;

import com.aliyun.odps.agentic.model.Message;
import com.aliyun.odps.agentic.model.MessagePart;
import com.aliyun.odps.agentic.model.Role;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SQLiteMessageStoreTest {

    @Test
    void keepsMessagesAcrossAReopen(@TempDir Path dir) {
        String file = dir.resolve("messages.db").toString();
        Message question = new Message("m1", "s1", Role.USER, List.of(new MessagePart.TextPart("sum it")));
        Message call = new Message("m2", "s1", Role.ASSISTANT, List.of(
                new MessagePart.ToolCallPart("c1", "runSql", "{\"sql\":\"select 1\"}")));
        // A tool result travels as a USER message holding a ToolResultPart. The round trip must
        // keep text, tool-call and tool-result parts equal.
        Message result = new Message("m3", "s1", Role.USER, List.of(
                new MessagePart.ToolResultPart("c1", "runSql", "1", true)));
        SQLiteMessageStore store = new SQLiteMessageStore(file);
        store.updateMessages("s1", List.of(question, call, result));
        // Clears a session that has no messages. The test only requires that this leaves s1
        // untouched.
        store.clear("s2");

        SQLiteMessageStore reopened = new SQLiteMessageStore(file);

        // containsExactly compares by Message equality and also checks that the insert order is
        // kept.
        assertThat(reopened.getMessages("s1")).containsExactly(question, call, result);
        assertThat(reopened.isSessionOwned("s1")).isTrue();
        reopened.clear("s1");
        assertThat(reopened.getMessages("s1")).isEmpty();
        // clear removes the messages, but the session still counts as owned.
        assertThat(reopened.isSessionOwned("s1")).isTrue();
    }
}
