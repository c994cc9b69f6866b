/*
 * Tests ScheduledTaskService with a real ThreadPoolTaskScheduler, a WorkspaceService rooted in a
 * temp directory, and a mocked executor set through setExecutor. The first test runs a task by
 * hand and checks its last-run fields. It then waits for the debounced registry write and builds a
 * second service over the same directory to find the task, its cron and its next fire time
 * recovered. The second test checks that a scheduled trigger is skipped while the previous run is
 * still running and is allowed again after onExecutionCompleted.
 */
package com.mivelor.server.scheduler;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.workspace.WorkspaceService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

class ScheduledTaskServiceTest {

    @TempDir
    Path dataDir;

    private ScheduledTaskService service(ThreadPoolTaskScheduler scheduler) {
        ScheduledTaskService service = new ScheduledTaskService(scheduler, new WorkspaceService(dataDir.toString()), new ObjectMapper());
        // Every new service recovers from the data directory, so the second service in the first
        // test reads what the first one wrote.
        service.recoverOnStartup();
        return service;
    }

    @Test
    void manualRunRecordsTheSessionAndTheRegistrySurvivesARestart() throws Exception {
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.initialize();
        ScheduledTaskService tasks = service(scheduler);
        ScheduledTaskExecutor executor = mock(ScheduledTaskExecutor.class);
        tasks.setExecutor(executor);
        ScheduledTask task = tasks.createTask("daily sales", "sum yesterday's sales",
                new ScheduleConfig("daily", "07:30", null, null, null, null), "conn-1", "proj", List.of("sales"), null, null);
        // Stubbed after createTask because the task id only exists from then on.
        when(executor.execute(task.getId(), "manual")).thenReturn("session-1");

        assertThat(tasks.manualRun(task.getId())).isEqualTo("session-1");
        // The status stays running because this test never calls onExecutionCompleted.
        assertThat(task.toMap()).containsEntry("lastExecutionSessionId", "session-1").containsEntry("lastExecutionStatus", "running");
        // The 600 ms must outlast the debounce delay, or registry.json is not yet written when the
        // second service starts.
        Thread.sleep(600);  // the registry write is debounced
        scheduler.shutdown();

        // An anonymous subclass with an instance initializer initializes the new scheduler inline.
        ScheduledTask recovered = service(new ThreadPoolTaskScheduler() {{ initialize(); }}).getTask(task.getId());
        assertThat(recovered.getPrompt()).isEqualTo("sum yesterday's sales");
        // daily at 07:30 becomes a six-field Spring cron: second 0, minute 30, hour 7, every day.
        assertThat(recovered.getSchedule().toCronExpression()).isEqualTo("0 30 7 * * *");
        assertThat(recovered.getNextFireTime()).isPositive();
        assertThat(Files.readString(dataDir.resolve("workspace/scheduled-tasks/registry.json"))).contains("session-1");
    }

    @Test
    void aScheduledTriggerIsSkippedWhileTheLastRunIsStillGoing() {
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.initialize();
        ScheduledTaskService tasks = service(scheduler);
        ScheduledTaskExecutor executor = mock(ScheduledTaskExecutor.class);
        tasks.setExecutor(executor);
        ScheduledTask task = tasks.createTask("daily orders", "count orders",
                new ScheduleConfig("daily", "07:30", null, null, null, null), "conn-1", "proj", List.of(), null, null);
        when(executor.execute(task.getId(), "scheduled")).thenReturn("session-1");

        tasks.triggerExecution(task.getId());
        // The first run has not completed yet, so this trigger adds no executor call.
        tasks.triggerExecution(task.getId());
        verify(executor, times(1)).execute(task.getId(), "scheduled");
        // Reporting the run as completed frees the task for the next trigger.
        tasks.onExecutionCompleted(task.getId(), "completed");
        tasks.triggerExecution(task.getId());
        verify(executor, times(2)).execute(task.getId(), "scheduled");
        scheduler.shutdown();
    }
}
