/*
 * Wraps a RecursiveThreadExecutor so that every runnable passed to execute is recorded in
 * submission order. waitTermination then calls the executor's waitTermination on each recorded
 * task in that order.
 */
package com.github.obbelio.threads;

import com.github.axet.threads.RecursiveThreadExecutor;

import java.util.ArrayList;
import java.util.List;

public class RecursiveThreadTasks {
    List<RecursiveThreadExecutor.Task> tasks = new ArrayList<>();
    RecursiveThreadExecutor es;

    public RecursiveThreadTasks(RecursiveThreadExecutor e) {
        es = e;
    }

    public void execute(Runnable r) {
        RecursiveThreadExecutor.Task t = new RecursiveThreadExecutor.Task(r);
        tasks.add(t);
        es.execute(t);
    }

    public void waitTermination() throws InterruptedException {
        for (RecursiveThreadExecutor.Task r : tasks) {
            es.waitTermination(r);
        }
    }

}
