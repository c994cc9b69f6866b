/*
 * Provides an unbounded cached thread pool of daemon threads, all named "udf-register-worker"; on
 * context shutdown, shutdownNow interrupts running tasks.
 */
package com.mivelor.server.udf.register;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RegisterExecutorConfig {

    @Bean(destroyMethod = "shutdownNow")
    public ExecutorService registerWorkerExecutor() {
        return Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "udf-register-worker");
            t.setDaemon(true);
            return t;
        });
    }
}
