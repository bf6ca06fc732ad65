package com.borland.datastore;

import com.borland.dx.dataset.Designable;
import com.borland.jb.util.EventMulticaster;

/**
 * Setters write the configured settings, while getters return the running copy while open. A
 * change therefore shows in a getter only after the next open; syncLogSystem just notifies the log
 * system.
 */
public class TxManager implements Designable, Runnable {
  transient int logBlockCount;

  PrintLogContext logContext;
  private EventMulticaster eventListeners;
  boolean readOnly;
  long lastLsn;
  // Settings read from the log system
  StoreSettings statusTracker;
  // Settings in effect while open
  StoreSettings running;
  LogSystem logSystem;
  // Flag that indicates that logging was started successfully
  boolean open;
  LogManager logWriter;
  // Status log, only present while status recording is on
  FileStatusLog logStream;
  // Background thread that issues a checkpoint
  private Thread checkpointThread;
  private boolean stopRequested;
  // The log position at the last check
  private long logPosition;
  // The log position of the last checkpoint
  private long lastCheckpoint;
  // Configured settings
  private StoreSettings configured = new StoreSettings();
  private transient BlockTransformer flusher;
  transient long syncLsn;
  private String bLogDirectory;

  /**
   * Defines static maximum for number of pages that can be preallocated in the log.
   *
   * @see #setPreallocateCount
   */
  public static final int MAX_PREALLOCATE_COUNT = 128;

  /**
   * Defines static minimum for number of pages that can be preallocated in the log.
   *
   * @see #setPreallocateCount
   */
  public static final int MIN_PREALLOCATE_COUNT = 0;

  /**
   * Specifies the default number of pages preallocated in the log file.
   *
   * @see #setPreallocateCount
   * @see #getPreallocateCount
   */
  public static final int DEFAULT_PREALLOCATE_COUNT = 0;

  /**
   * Defines static maximum for the frequency to perform a checkpoint in bytes.
   *
   * @see #setCheckFrequency
   * @see #getCheckFrequency
   */
  public static final int MAX_CHECK_FREQUENCY = Integer.MAX_VALUE;

  /**
   * Defines static minimum for the frequency to perform a checkpoint in bytes.
   *
   * @see #setCheckFrequency
   * @see #getCheckFrequency
   */
  public static final int MIN_CHECK_FREQUENCY = 8192;

  /**
   * Specifies the default frequency to perform a checkpoint in bytes.
   * This value is returned by {@link #getCheckFrequency} if none was set.
   *
   * @see #getCheckFrequency
   */
  public static final int DEFAULT_CHECK_FREQUENCY = 12 * 1024 * 1024;

  /**
   * Defines static maximum value for {@link #setLogBlockSize}
   */
  public static final int MAX_LOG_BLOCK_SIZE = 16;

  /**
   * Defines static minimum value for {@link #setLogBlockSize}
   */
  public static final int MIN_LOG_BLOCK_SIZE = 4;

  /**
   * Specifies the default log block size in kilobytes.
   * This value is returned by {@link #getLogBlockSize} if none was set.
   */
  public static final int DEFAULT_LOG_BLOCK_SIZE = 4;

  /**
   * Defines static maximum value for {@link #setMaxOpenLogs}
   */
  public static final int MAX_OPEN_LOGS = 16;

  /**
   * Defines static minimum value for {@link #setMaxOpenLogs}
   */
  public static final int MIN_OPEN_LOGS = 2;

  /**
   * Specifies the default number of open logs.
   * This value is returned by {@link #getMaxOpenLogs} if none was set.
   */
  public static final int DEFAULT_OPEN_LOGS = 2;

  /**
   * Specifies the default maximum log size in bytes.
   * This value is returned by {@link #getMaxLogSize} if none was set.
   */
  public static final int DEFAULT_LOG_SIZE = 64 * 1024 * 1024;

  /**
   * Defines static minimum value for {@link #setMaxLogSize}
   */
  public static final int MIN_LOG_SIZE = 128 * 1024;

  //---------------------------------------------------------------------------------------

  final int getLogState() {
    return logSystem.getState();
  }

  final BlockTransformer getWriter() {
    return flusher;
  }

  // Return the running settings while open, else the configured ones
  private final StoreSettings activeConfig() {
    return open ? running : configured;
  }

  final StoreSettings getConfig() {
    return configured;
  }

  final int getEnabledState() {
    return configured.encrypted;
  }

  final void setEnabledState(int encryptionAlgorithm) {
    configured.encrypted = encryptionAlgorithm;
  }

  final void setLogBlockCount(int count) {
    logBlockCount = count;
  }

  /**
   * The number of pages preallocated in the log file.
   */
  public int getPreallocateCount() {
    return open ? running.preallocPages : configured.preallocPages;
  }

  /**
   * Sets the number of pages that are preallocated in the log file.
   * <p/>
   * Maximum: {@link #MAX_PREALLOCATE_COUNT}
   * Minimum: {@link #MIN_PREALLOCATE_COUNT}
   * Default: {@link #DEFAULT_PREALLOCATE_COUNT}
   *
   * @param preallocPages number of preallocated pages to configure
   */
  public synchronized void setPreallocateCount(int preallocPages) {
    configured.preallocPages = preallocPages;
    syncLogSystem();
  }

  /**
   * Determines whether logging is enabled
   *
   * @return true if logging is enabled
   */
  public final boolean isEnabled() {
    // A value of 1 in encrypted marks logging disabled; any other value counts as enabled.
    return configured.encrypted != 1;
  }

  /**
   * Flag to enable logging
   *
   * @param newValue true to enable logging
   */
  public final void setEnabled(boolean newValue) {
    // 0 enables logging and 1 disables it.
    configured.encrypted = (newValue) ? 0 : 1;
    syncLogSystem();
  }

  /*
   * Checkpoints the log up to its current size and records the new position.
   */
  void flushLog() {
    LogSystem recognizer = logSystem;
    if (recognizer != null) {
      long aLogFileSize = recognizer.getLogSize((StringBuffer)null);

      synchronized (this) {
        if (open) {
          if (aLogFileSize != 0) {
            if (aLogFileSize > running.minSize) {
              aLogFileSize = running.minSize;
            }
            try {
              logWriter.checkpoint(aLogFileSize);
            } catch (Exception e) {
            }
          }
          logPosition = logWriter.getPosition();
          lastCheckpoint = logPosition;
        }
      }
    }
  }

  // Implements the Runnable interface for the checkpoint thread.
  public void run() {
    LogSystem recognizer = logSystem;
    if (recognizer != null) {
      long aLogFileSize = recognizer.getLogSize((StringBuffer)null);
      if (aLogFileSize > lastCheckpoint) {
        try {
          recognizer.checkpoint(this);
        } catch (Exception e) {
        }
        flushLog();
      } else {
        // Record position independent of checkpoint
        synchronized (this) {
          if (open) {
            logPosition = logWriter.getPosition();
          }
        }
      }
    }
    checkpointThread = null;
  }

  // Start a checkpoint thread if the log has grown more than the check frequency.
  final synchronized void startCheckpointIfDue() {
    if (open && !readOnly) {
      if (checkpointThread == null) {
        logWriter.updatePosition();
        long logSize = logDistance(running.cacheBytes, logWriter.getPosition(), logPosition);
        if (logSize > running.pageSize) {
          checkpointThread = new Thread(this, "CheckPoint");
          checkpointThread.start();
        }
      }
    }
  }

  // Distance between two log positions; the upper 32 bits hold the file number.
  private final long logDistance(long maxSize, long lsnA, long lsnB) {
    int fileNumA = (int)(lsnA >> 32);
    int fileNumB = (int)(lsnB >> 32);

    if (lsnB > lsnA) {
      return 0;
    } else if (fileNumA == fileNumB) {
      return lsnA - lsnB;
    } else {
      return (fileNumA - fileNumB) * maxSize + (lsnA & Integer.MAX_VALUE) - (lsnB & Integer.MAX_VALUE);
    }
  }

  final void setEventListeners(EventMulticaster list) {
    eventListeners = list;
  }

  final String getLogName() {
    return logSystem.getName();
  }

  /**
   * shutDownBegin is logged before the writer stops and shutDownEnd after it. logSystem is cleared
   * last because getLogName needs it.
   */
  synchronized void shutDown(long syncLsn, boolean writeRecord) {
    if (open && logStream != null) {
      logStream.shutDownBegin(getLogName());
    }

    if (logWriter != null) {
      logWriter.shutDown(syncLsn, writeRecord);
      logWriter = null;
    }
    if (open) {
      open = false;
      if (logStream != null) {
        logStream.shutDownEnd(getLogName());
        setLogStreamOpen(false);
      }
    }
    // Release memory
    logStream = null;
    logSystem = null;
    running = null;
  }

  /**
   * Opening needs logWriter to exist, since the new status log is attached to it.
   */
  private final void setLogStreamOpen(boolean newOpen) {
    if (newOpen) {
      if (logStream == null) {
        logStream = new FileStatusLog();
        logStream.context = logContext;
        logWriter.setStatusLog(logStream);
      }
    } else {
      if (logStream != null) {
        logStream.close();
        logStream = null;
      }
    }
  }

  /**
   * Calling this while already open only replaces logContext. A read-only store with no maximum
   * log size gets 128K written into configured before running is copied from it.
   */
  synchronized void open(BlockTransformer logEncryption, PrintLogContext logContext, boolean syncMode) {
    this.logContext = logContext;
    if (!open) {
      if (readOnly && configured.cacheBytes == 0) {
        setMaxLogSize(128 * 1024);
      }

      running = configured.copy();

      statusTracker = logSystem.readHeaderSettings();

      logWriter = new LogManager();

      // Attach the status log
      if (!readOnly) {
        // Status is recorded if either the configured settings or the log header ask for it.
        setLogStreamOpen(isRecordStatus() || statusTracker.recordsStatus());
      }
      logSystem.setLogManager(logWriter);

      logWriter.setManager(this);

      flusher = logEncryption;

      logWriter.start(syncMode);

      // The checkpoint baseline starts at running.minSize, not at the log's actual position.
      logPosition = running.minSize;
      lastCheckpoint = logPosition;
      open = true;
    }
  }

  final boolean isOpen() {
    return open;
  }

  synchronized void setLogSystem(LogSystem recognizer) {
    logSystem = recognizer;
  }

  // Tell the log system that the settings changed
  private final void syncLogSystem() {
    if (open) {
      logSystem.settingsChanged();
    }
  }

  public boolean isSoftCommit() {
    return activeConfig().compressed == 1;
  }

  public synchronized void setSoftCommit(boolean softCommit) {
    configured.compressed = (softCommit) ? 1 : 0;
    syncLogSystem();
  }

  // Return the number of log bytes between checkpoints.
  public int getCheckFrequency() {
    // A configured 0 means DEFAULT_CHECK_FREQUENCY (12 MB).
    return open ? running.pageSize : configured.pageSize == 0 ? DEFAULT_CHECK_FREQUENCY : configured.pageSize;
  }

  /**
   * Sets the number of log bytes written before a checkpoint is started.
   * <p/>
   * Minimum: {@link #MIN_CHECK_FREQUENCY}
   * <p/>
   * Default: {@link #DEFAULT_CHECK_FREQUENCY}
   *
   * @param bytesToCheckpoint frequency in bytes
   *
   * @see #getCheckFrequency
   */
  public synchronized void setCheckFrequency(int bytesToCheckpoint) {
    configured.pageSize = bytesToCheckpoint;
    syncLogSystem();
  }

  /**
   * True if status recording is on.
   */
  public final boolean isRecordStatus() {
    return activeConfig().enabled == 1;
  }

  /*
   * Turns status recording on or off.
   *
   * @param newValue true to record status
   *
   * @see #isRecordStatus
   */
  public final synchronized void setRecordStatus(boolean newValue) {
    configured.enabled = newValue ? 1 : 0;
    syncLogSystem();
  }

  /**
   * Returns the maximum log size.
   *
   * Minimum: {@link #MIN_LOG_SIZE}
   * Default: {@link #DEFAULT_LOG_SIZE}
   *
   * @return Log file maximum (in bytes)
   *
   * @see #setMaxLogSize
   */
  public int getMaxLogSize() {
    // A configured 0 means the 64 MB default.
    return open ? running.cacheBytes : configured.cacheBytes == 0 ? 64 * 1024 * 1024 : configured.cacheBytes;
  }

  /**
   * Sets the maximum log size.
   *
   * @param maxBytes maximum log size in bytes
   *
   * @see #getMaxLogSize
   */
  public synchronized void setMaxLogSize(int maxBytes) {
    configured.cacheBytes = maxBytes;
    syncLogSystem();
  }

  /**
   * Returns the maximum number of open logs.
   * <p/>
   * Maximum: {@link #MAX_OPEN_LOGS}
   * Minimum: {@link #MIN_OPEN_LOGS}
   * Default: {@link #DEFAULT_OPEN_LOGS}
   *
   * @return Number of open logs
   * @see #setMaxOpenLogs
   */
  public int getMaxOpenLogs() {
    return open ? running.fanout : configured.fanout == 0 ? 2 : configured.fanout;
  }

  /**
   * Sets the maximum number of open logs.
   * <p/>
   * Maximum: {@link #MAX_OPEN_LOGS}
   * Minimum: {@link #MIN_OPEN_LOGS}
   * Default: {@link #DEFAULT_OPEN_LOGS}
   *
   * @param openLogs number of open logs
   *
   * @see #getMaxOpenLogs
   */
  public synchronized void setMaxOpenLogs(int openLogs) {
    configured.fanout = openLogs;
    syncLogSystem();
  }

  /**
   * The B log directory.
   */
  public final String getBLogDir() {
    return bLogDirectory;
  }

  /**
   * The A log directory.
   */
  public final String getALogDir() {
    return activeConfig().groupName;
  }

  /**
   * Sets the B log directory.
   *
   * @param name directory name
   */
  public synchronized void setBLogDir(String name) {
    bLogDirectory = name;
    configured.logDirChanged = true;
    syncLogSystem();
  }

  /**
   * Sets the A log directory.
   */
  public synchronized void setALogDir(String name) {
    configured.groupName = name;
    configured.logDirChanged = true;
    syncLogSystem();
  }

  /**
   * Log block size in kilobytes.
   */
  public final int getLogBlockSize() {
    // blockSize is stored in bytes, and 0 means 4096; 8192 bytes is reported as 8.
    return (open ? running.blockSize : configured.blockSize == 0 ? 4 * 1024 : configured.blockSize) / 1024;
  }

  final void setSyncLsn(long lsnA) {
    syncLsn = lsnA;
  }

  /**
   * Sets the log block size in kilobytes.
   */
  public final void setLogBlockSize(int newCount) {
    // Stored in bytes, so 8 becomes 8192. Unlike the other setters, this does not notify the log
    // system.
    configured.blockSize = newCount * 1024;
  }
}
