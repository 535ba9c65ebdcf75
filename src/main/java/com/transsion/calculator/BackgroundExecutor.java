/*
 * Supplies one process-wide pool of five worker threads for background tasks. getInstance creates
 * the pool lazily under the class lock, and execute queues work that runs once a thread is free.
 */
package com.transsion.calculator;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class BackgroundExecutor {
   private static BackgroundExecutor instance;
   private ExecutorService executor;

   private BackgroundExecutor() {
      this.initPool();
   }

   public static BackgroundExecutor getInstance() {
      synchronized(BackgroundExecutor.class) {
         if (instance == null) {
            instance = new BackgroundExecutor();
         }

         return instance;
      }
   }

   private void initPool() {
      // Core and max size are both 5 and the queue is unbounded, so the pool never grows past five
      // threads and extra tasks wait in order.
      this.executor = new ThreadPoolExecutor(5, 5, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(), threadFactory());
   }

   private static Thread newThread(AtomicInteger counter, Runnable runnable) {
      Thread thread = new Thread(runnable);
      StringBuilder name = new StringBuilder();
      name.append("Thread-");
      name.append(counter.getAndIncrement());
      thread.setName(name.toString());
      return thread;
   }

   private static ThreadFactory threadFactory() {
      // The counter belongs to this factory, so threads are named Thread-1, Thread-2 and so on in
      // the order they are created.
      AtomicInteger counter = new AtomicInteger(1);
      return (runnable) -> {
         return newThread(counter, runnable);
      };
   }

   public void execute(Runnable runnable) {
      this.executor.execute(runnable);
   }
}
