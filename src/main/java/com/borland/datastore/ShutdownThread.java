package com.borland.datastore;

class ShutdownThread extends Thread
{
  boolean graceful;
  ShutdownHandler store;

  /**
   * Any exception during shutdown is swallowed so the thread ends quietly.
   */
  public final void run() {
    if(this.store != null) {
      try {
        // A graceful shutdown waits at most five seconds for the worker, then returns even if the
        // worker has not finished.
        if(this.graceful) {
          // Run the shutdown on a separate thread and wait at most five seconds for it.
          Thread worker = new ShutdownThread(this.store, false);
          worker.start();
          worker.join(5000L);
        } else {
          this.store.shutdown();
        }
      } catch (Exception ignored) {
        ;
      }

    }
  }

  ShutdownThread(ShutdownHandler store, boolean graceful) {
    super("JdsShutdown");
    this.store = store;
    this.graceful = graceful;
  }
}
