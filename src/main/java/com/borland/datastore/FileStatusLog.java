/*
 * Writes status lines about store file events, such as truncation, duplex and ping-pong repair,
 * restart, shutdown and I/O errors, to a status print log held by the shared PrintLogContext.
 * setFileName must come first; open or create then opens that file for appending and sets enabled,
 * and close clears the flag and closes the status log. Each event prints a tag with print and then
 * its details with println, so both end up on one output line. Every low-level print also requires
 * logContext.logSystem.
 */
package com.borland.datastore;

import java.io.FileOutputStream;

class FileStatusLog {
  private String fileName;
  PrintLogContext logContext;
  /**
   * Set only after open or create installs a status log; every public event method checks it
   * first.
   */
  private boolean enabled;

  public void truncatLog(String file, int startBlock, int lastBlock) {
    if (this.enabled) {
      this.printMessage("TRUNCATE_LOG ");
      this.printLine("file:  " + file + " start block:  " + startBlock + " last block:  " + lastBlock);
    }

  }

  public void clearBlocks(String file, int startBlock, int blockCount) {
    if (this.enabled) {
      this.printMessage("CLEAR_LOG_BLOCKS ");
      this.printLine("file:  " + file + " start block:  " + startBlock + " block count:  " + blockCount);
    }

  }

  /**
   * Error events add an ERROR prefix before the tag and a stack trace after the detail line.
   */
  public void operationFailed(String file, Exception error) {
    if (this.enabled) {
      this.printErrorTag();
      this.printMessage("OPERATION_FAILED ");
      this.printLine("file:  " + file);
      this.printStack(error);
    }

  }

  public void repairedDuplexLog(String file) {
    this.logFileEvent("REPAIRED_DUPLEX_LOG", file);
  }

  public void repairingDuplexLog(String source, String destination, int startBlock, int endBlock) {
    this.logFileEvent("REPAIRING_DUPLEX_LOG", "source:  " + source + " destination:  " + destination + " start block: " + startBlock + " endBlock:  " + endBlock);
  }

  public void pingPongRewrite(String file, int targetBlock) {
    this.logFileEvent("REWRITING_PING_PONG", file + " target block:  " + targetBlock);
  }

  public void pingPongRepair(String file, int targetBlock) {
    this.logFileEvent("REPAIRING_PING_PONG", file + " target block:  " + targetBlock);
  }

  public void shutDownEnd(String file) {
    this.logFileEvent("SHUTDOWN", file);
  }

  public void shutDownBegin(String file) {
    this.logFileEvent("SHUTTING_DOWN", file);
  }

  public void restartEnd(String file) {
    this.logFileEvent("RESTARTED", file);
  }

  public void restartBegin(String file) {
    this.logFileEvent("RESTARTING", file);
  }

  /**
   * No ERROR prefix and no stack trace; the exception appears only in its string form.
   */
  public void errorRetry(String file, Exception error) {
    if (this.enabled) {
      this.printMessage("RETRYING");
      this.printLine("file:  " + file + " Exception:  " + error);
    }

  }

  public void fileLengthError(String file, Exception error) {
    if (this.enabled) {
      this.printErrorTag();
      this.printMessage("FILE_LENGTH ");
      this.printLine("file:  " + file);
      this.printStack(error);
    }

  }

  public void fileExistsError(String file) {
    if (this.enabled) {
      this.printErrorTag();
      this.printMessage("FILE_EXISTS ");
      this.printLine("file:  " + file);
    }

  }

  public void readError(String file, long position, int offset, int length, Exception error) {
    if (this.enabled) {
      this.printErrorTag();
      this.printMessage("READ ");
      this.printLine("file:  " + file + " pos: " + position + " off: " + offset + " length: " + length);
      this.printStack(error);
    }

  }

  /**
   * The tag depends on retried; no ERROR prefix is printed on either path.
   */
  public void writeError(String file, long position, int offset, int length, boolean retried, Exception error) {
    if (this.enabled) {
      if (retried) {
        this.printMessage("RETRIED_WRITE");
      } else {
        this.printMessage("WRITE_ERROR ");
      }

      this.printLine("file:  " + file + " pos: " + position + " off: " + offset + " length: " + length);
      this.printStack(error);
    }

  }

  /**
   * Shared by the plain file events, e.g. shutDownEnd("x") prints "SHUTDOWN file:  x" on one line.
   */
  private final void logFileEvent(String event, String file) {
    if (this.enabled) {
      this.printMessage(event + " ");
      this.printLine("file:  " + file);
    }

  }

  /**
   * Each print helper checks only the context's logSystem flag, not enabled, which the public
   * methods check instead.
   */
  private final void printStack(Exception error) {
    if (this.logContext.logSystem) {
      this.logContext.printStackTrace(error);
    }

  }

  private final void printNewline() {
    if (this.logContext.logSystem) {
      this.logContext.println();
    }

  }

  private final void printLine(String text) {
    if (this.logContext.logSystem) {
      this.logContext.println(text);
    }

  }

  private final void printErrorTag() {
    if (this.logContext.logSystem) {
      this.logContext.print("ERROR ");
    }

  }

  private final void printMessage(String text) {
    if (this.logContext.logSystem) {
      this.logContext.print(text);
    }

  }

  /**
   * Only the first call after a successful open closes the multiplexed status log; later calls see
   * enabled false and do nothing.
   */
  public void close() {
    if (this.enabled) {
      this.enabled = false;
      this.logContext.getPrintLogMultiplex().closeStatusPrintLog();
    }

  }

  /**
   * The stream opens in append mode, so earlier log content is kept.
   */
  public void create() {
    try {
      this.logContext.getPrintLogMultiplex().setStatusPrintLog(new PrintStreamLog(new FileOutputStream(this.fileName, true), this.fileName));
      this.enabled = true;
    } catch (Exception error) {
      // The status log stays disabled when the file cannot be opened.
    }

  }

  public void open() {
    // Both branches open the same append stream; the existence check only decides whether the path
    // goes through create.
    if (!BlockStream.getAbsoluteFile(this.fileName).exists()) {
      this.create();
    } else {
      try {
        this.logContext.getPrintLogMultiplex().setStatusPrintLog(new PrintStreamLog(new FileOutputStream(this.fileName, true), this.fileName));
        this.enabled = true;
      } catch (Exception error) {
        // The status log stays disabled when the file cannot be opened.
      }
    }

  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public FileStatusLog() {}
}
