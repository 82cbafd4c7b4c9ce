/*
 * Sets up a bounded thread pool and has Spring's event multicaster dispatch each application event
 * through it, so listeners run off the publishing thread.
 */
package org.calnevan.wizard.core.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ApplicationEventMulticaster;
import org.springframework.context.event.SimpleApplicationEventMulticaster;
import org.springframework.core.task.TaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
public class AsynchronousSpringEventsConfig {

    @Bean
    TaskExecutor taskExecutor() {
        ThreadPoolTaskExecutor taskExecutor = new ThreadPoolTaskExecutor();
        taskExecutor.setCorePoolSize(5);
        // Threads beyond the first 5 start only once the 50-slot queue is full; with 25 busy
        // threads and a full queue, further tasks are rejected.
        taskExecutor.setMaxPoolSize(25);
        taskExecutor.setQueueCapacity(50);
        // Lets idle core threads exit after 120 seconds, so the pool can shrink to zero threads.
        taskExecutor.setAllowCoreThreadTimeOut(true);
        taskExecutor.setKeepAliveSeconds(120);
        return taskExecutor;
    }

    // replaces the default multicaster so that application events are delivered on the task executor
    @Bean(name = "applicationEventMulticaster")
    ApplicationEventMulticaster simpleApplicationEventMulticaster(TaskExecutor taskExecutor) {
        SimpleApplicationEventMulticaster eventMulticaster = new SimpleApplicationEventMulticaster();
        eventMulticaster.setTaskExecutor(taskExecutor);
        return eventMulticaster;
    }

}
