/*
 * Provides file access through native calls on integer handles, with a write buffer in front. A
 * writable open gets two handles, one for reading and one for writing, and activeHandle picks the
 * one that seek, readBlock, write and fileLength use. Bufferable writes that fit in the 64 KB
 * buffer collect there while they stay contiguous. A non-contiguous or overflowing write, sync,
 * close and selectHandle flush the buffer first. The position field tracks the logical offset,
 * including bytes still buffered, and open must run before any other call.
 */
package com.borland.datastore;

import java.io.IOException;

public class NativeIOStream extends IOStreamBase
{
    private native int open0( java.lang.String name, int writeFlag);
    private native int read0( int handle, byte[] buf, int off, int len);
    private native int write0( int handle, byte[] buf, int off, int len);
    private native int seek0( int handle, int offset, int whence);
    private native int sync0( int handle);
    private native int length0( int handle);
    private native int close0( int handle);

    private native long getNanoTicks0();

    public long getNanoTicks()
    {
       return getNanoTicks0();
    }

    /**
     * writeHandle stays 0 for a read-only stream, and close and sync test for 0 to tell the two
     * modes apart.
     */
    private int readHandle;
    private int writeHandle;
    private int activeHandle;

    /**
     * Logical file offset after the last seek, read or write, counting bytes that are still held
     * in the buffer.
     */
    private long position;

    /**
     * Allocated only for writable streams; bufferStart is the file offset of buffer[0] and
     * bufferLength is the count of pending bytes.
     */
    private byte[] buffer;
    private int bufferLength;
    private long bufferStart;

    // write statistics
    int writeCount;
    int fourKWriteCount;

    public NativeIOStream()
    {
        // The native methods need the jdsnativeio library loaded before open0 or any other native
        // call runs.
        System.loadLibrary("jdsnativeio");
    }

    public void open(String name, String jdir, boolean writable)
    {
        prepareOpen(name, writable);

        // The read handle is opened in both modes; a writable stream starts with its write handle
        // active.
        readHandle = open0(name, 0);

        if (writable) {
            writeHandle = open0(name, 1);
            activeHandle = writeHandle;

            buffer = new byte[65536];
        } else {
            activeHandle = readHandle;
        }
    }

    public void close() throws IOException
    {
        // Pending bytes must reach the file before the handles are closed, or they are lost.
        flushWriteBuffer();

        System.out.println("************** writeCount:  " + writeCount);
        System.out.println("************** fourK:  " + fourKWriteCount);

        close0(readHandle);

        if (writeHandle != 0) {
            close0(writeHandle);
        }
    }

    long fileLength()
    {
        return length0(activeHandle);
    }

    public void sync() throws IOException
    {
        // Buffered data is flushed first, then the write handle (or the read handle of a read-only
        // stream) is synced natively.
        flushWriteBuffer();
        sync0(writeHandle != 0 ? writeHandle : activeHandle);

        afterSync();
    }

    public void seek(long pos) throws IOException
    {
        // Whence 0 seeks from the file start, and the result is compared as the new offset, so any
        // other value is treated as a failed seek.
        int res = seek0(activeHandle, (int) pos, 0);
        if (res != pos) {
            throw new IOException("seek failed:  " + res + " != " + pos);
        }

        position = pos;
    }

    int readBlock( byte[] buf, int off, int len) throws IOException
    {
        int res = read0(activeHandle, buf, off, len);
        // A short read is an error, never a partial result.
        if (res != len) {
            throw new IOException("read failed:  " + res + " != " + len);
        }
        position += res;

        return res;
    }

    public void write(byte[] buf, int off, int len, boolean canBuffer) throws IOException
    {
        // Buffering needs all four: the caller allows it, the read handle is not active, a buffer
        // exists, and len fits in it whole.
        if (canBuffer && (activeHandle != readHandle) && (buffer != null) && (len <= buffer.length)) {
            // Flush if the bytes would overflow or would not follow the buffered run. For example,
            // 60000 bytes are buffered and an 8192-byte write arrives: 68192 > 65536, so the
            // buffer flushes and a new run starts at position. A seek since the last buffered
            // write also breaks contiguity.
            if (((bufferLength + len) > buffer.length) || (position != bufferStart + bufferLength)) {
                flushWriteBuffer();
            }
            // The first bytes of a new run fix the file offset the whole run will be written to.
            if (bufferLength == 0) {
                bufferStart = position;
            }
            System.arraycopy(buf, off, buffer, bufferLength, len);
            bufferLength += len;
            position += len;

            return;
        } else {
            // The counters see only unbuffered writes, flushes included.
            writeCount++;
            if(len == 4096) {
                fourKWriteCount++;
            }

            int res = write0(activeHandle, buf, off, len);
            if (res != len) {
                throw new IOException("write failed:  " + res + " != " + len);
            }
            position += res;
        }
    }

    public void write(byte[] buf, int off, int len) throws IOException
    {
        // beforeWrite runs once per public write, not for the internal write a flush makes.
        beforeWrite();
        write(buf, off, len, true);
    }

    /**
     * Flushes, then copies the current offset of the old handle (a seek of 0 from the current
     * point returns it) to the new one. The position field is left unchanged.
     */
    void selectHandle(boolean readable) throws IOException
    {
        flushWriteBuffer();

        if (readable) {
            activeHandle = readHandle;
            int pos = seek0(writeHandle, 0, 1);
            seek0(activeHandle, pos, 0);
        } else {
            activeHandle = writeHandle;
            int pos = seek0(readHandle, 0, 1);
            seek0(activeHandle, pos, 0);
        }
    }

    private final void flushWriteBuffer() throws IOException
    {
        if (bufferLength > 0) {
            // Flushing reuses seek and the unbuffered write, then restores the position held
            // before the flush.
            long pos = position;
            seek(bufferStart);
            // Passing canBuffer false sends the data straight to write0 instead of back into the
            // buffer; bufferLength is reset before restoring pos.
            write(buffer, 0, bufferLength, false);
            bufferLength = 0;
            seek(pos);
        }

    }
}
