/*
 * Exposes the encoded output of a MediaCodec as an InputStream that hands out one encoded frame at
 * a time through read(byte[], int, int). When no frame is in hand, read pulls the next output
 * buffer from the codec, copies it into a BufferChunk and passes it to queueChunk, which keeps
 * chunks pending and releases the one with the smallest presentation time into currentBuffer and
 * bufferInfo. On the first read of each released frame, its timestamp is rewritten against the
 * wall clock by adjustTimestamp, and the frame is passed to the Mp4Muxer listener if one is set.
 * Later reads drain the rest of the same frame.
 */
package net.ixvaza.streaming.codec;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import net.ixvaza.streaming.camera.Mp4Muxer;
import net.ixvaza.streaming.camera.RecordingFlag;

@SuppressLint("NewApi")
public final class MediaCodecInputStream extends InputStream {

    public final String TAG = "MediaCodecInputStream";
    /**
     * Sentinel returned by adjustTimestamp for a dropped frame; read compares against it to
     * discard the current chunk.
     */
    private final long noTimestamp = -100L;
    private final int outputBufferLimit = 2;
    public String mediaType;

    // 属性
    public MediaCodec codec = null;
    //录制
    public Mp4Muxer listener = null;
    /**
     * Metadata of the frame in currentBuffer; queueChunk replaces this object with the chosen
     * chunk's info, and read overwrites its presentationTimeUs with the adjusted time.
     */
    public MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * Stays null with the four-argument constructor until the codec reports
     * INFO_OUTPUT_BUFFERS_CHANGED; while null, each buffer is fetched by index with
     * getOutputBuffer.
     */
    private ByteBuffer[] outputBuffers = null;
    /**
     * Frame being read; its position counts the bytes already handed out, and null means read must
     * pull a new frame.
     */
    public ByteBuffer currentBuffer = null;
    private int outputIndex = -1;
    /**
     * Created on first use by queueChunk; holds copied chunks not yet handed out.
     */
    private ArrayList<BufferChunk> pendingChunks;
    /**
     * Volatile so a close from another thread ends a read waiting in the dequeue loop, which
     * checks it on every pass of up to half a second.
     */
    private volatile boolean closed = false;
    /**
     * Set when queueChunk picks a frame and cleared on its first read, so the timestamp rewrite
     * and muxer write happen once per frame.
     */
    private boolean frameReady = false;
    private boolean replay = false;
    public boolean skipTimestamps = false;
    public boolean paused = false;
    /**
     * Adjusted output time in microseconds, anchored to the wall clock on the first frame.
     */
    private long startTimeUs;
    /**
     * Last accepted raw codec timestamp; zero means no frame has been anchored yet.
     */
    private long lastRawTimeUs;
    /**
     * Raw timestamp of the last chunk handed out; older chunks are not queued.
     */
    private long lastDequeuedTimeUs;

    public MediaFormat outputFormat;
    public boolean initialized = false;
    public StreamSource source;


    @Deprecated
    public MediaCodecInputStream(MediaCodec mediaCodec) {
        codec = mediaCodec;
        outputBuffers = codec.getOutputBuffers();
    }

    @Deprecated
    public MediaCodecInputStream(MediaCodec mediaCodec, Mp4Muxer ml, String type) {
        codec = mediaCodec;
        listener = ml;
        outputBuffers = codec.getOutputBuffers();
        mediaType = type;

    }

    // Leaves outputBuffers unset so that output buffers are fetched one by one
    public MediaCodecInputStream(MediaCodec codec, Mp4Muxer ml, String type, byte over) {
        this.codec = codec;
        listener = ml;
        replay = false;
        mediaType = type;
    }

    /**
     * Only sets the flag and leaves the codec running; a read in progress or any later read then
     * throws IOException.
     */
    @Override
    public final void close() {
        // No need to flush here
        closed = true;
    }

    @Override
    public final int read() {
        return 0;
    }

    @Override
    public final int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        int outBytes = 0;
        try {

            if (currentBuffer == null) {
                // All remaining data has been written
                while (!Thread.interrupted() && !closed) {
                    if ((replay)) {
                        if (currentBuffer != null) {
                            ((Buffer) currentBuffer).position(0);
                            frameReady = true;
                            break;
                        }
                    } else {
                        MediaCodec.BufferInfo buf = new MediaCodec.BufferInfo();
                        // Waits up to 500000 microseconds for an encoded buffer; negative results
                        // are status codes handled below.
                        outputIndex = codec.dequeueOutputBuffer(buf, 500000);
                        if (outputIndex >= 0) {
                            ByteBuffer outputBuffer;
                            if (outputBuffers != null) {
                                outputBuffer = outputBuffers[outputIndex];
                            } else {
                                outputBuffer = codec.getOutputBuffer(outputIndex);
                            }
                            ((Buffer) outputBuffer).position(0);
                            // The chunk copies the bytes, which is needed because the codec buffer
                            // is released on the next line and may then be reused by the codec.
                            queueChunk(new BufferChunk(buf, outputBuffer));
                            codec.releaseOutputBuffer(outputIndex, false);
                            // Leaves the loop even when queueChunk holds the chunk back, so read
                            // returns 0 rather than waiting for a second frame.
                            break;
                        } else {
                            if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                                outputBuffers = codec.getOutputBuffers();
                                continue;
                            } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                // The codec normally reports its format before the first encoded
                                // buffer, so the listener gets the track format before any sample.
                                outputFormat = codec.getOutputFormat();
                                //录制
                                if (listener != null) {
                                    listener.setTrackFormat(outputFormat, mediaType);
                                }
                                outputFormat.toString();
                                continue;
                            } else if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                                continue;
                            } else {
                                String Message = "Message: " + outputIndex;
                                continue;
                            }

                        }
                    }
                }


            }

            // Checked after the loop because close ends it early; an interrupted thread instead
            // falls through with no frame and gets 0.
            if (closed) throw new IOException("This InputStream was closed");
            // No frame yet (the first chunk is held back, or the chunk was too old): 0 bytes.
            if (currentBuffer == null) return outBytes;
            // Adjust timestamps on selected stream types
            if (!skipTimestamps && frameReady) {
                bufferInfo.presentationTimeUs = adjustTimestamp(bufferInfo.presentationTimeUs);
                // A frame within 1 ms of the last accepted one is dropped whole and 0 is returned.
                if (bufferInfo.presentationTimeUs == noTimestamp) {
                    currentBuffer = null;
                    if ("video".equals(mediaType)) RecordingFlag.reset();
                    return outBytes;
                }
            }

            // Copies the smaller of the request and the frame's remaining bytes: for size 1000 and
            // byteCount 400, reads return 400, 400, then 200.
            outBytes = byteCount < bufferInfo.size - currentBuffer.position() ? byteCount : bufferInfo.size - currentBuffer.position();
            currentBuffer.get(buffer, byteOffset, outBytes);

            if (!skipTimestamps) {
                if (frameReady) {
                    frameReady = false;
                    // Runs on the frame's first read, when the buffer position has already moved
                    // past the bytes just copied.
                    if (listener != null) listener.writeSample(mediaType, currentBuffer, bufferInfo);
                }
            }
            // Once position reaches size the frame is finished and the next read dequeues a new
            // one.
            if (currentBuffer.position() >= bufferInfo.size) {
                // We have read all the data, we can release this buffer
                currentBuffer = null;
                if ("video".equals(mediaType)) RecordingFlag.reset();
            }
        } catch (RuntimeException e) {
            // Codec calls report errors such as IllegalStateException as runtime exceptions;
            // wrapping keeps to the IOException contract of InputStream.
            throw new IOException(e);
        }
        return outBytes;
    }

    @Override
    public final int available() {
        // Bytes left in the current frame; 0 when none is held, even if the codec has output
        // waiting.
        return currentBuffer != null ? bufferInfo.size - currentBuffer.position() : 0;
    }


    /**
     * Returns wall-clock microseconds advanced by raw deltas: raw 5000 first gives the anchor W,
     * raw 38333 gives W+33333, then raw 38800 (delta 467, not above 1000) returns noTimestamp and
     * leaves the state unchanged.
     */
    public final long adjustTimestamp(long rawTimestamp) {
        if ("audio".equals(mediaType)) {
            String codecDiff = "Codec Delta: " + (rawTimestamp - lastRawTimeUs);
        }
        // Adjust timestamps based on the wall clock
        if (lastRawTimeUs == 0) {
            lastRawTimeUs = rawTimestamp;
            startTimeUs = System.currentTimeMillis() * 1000;
            return startTimeUs;
        } else if (rawTimestamp - lastRawTimeUs > 1000L) {  // If the new timestamp would lead to < 1ms between stamps, discard it
            startTimeUs += (rawTimestamp - lastRawTimeUs);
            lastRawTimeUs = rawTimestamp;
            return startTimeUs;
        } else {
            // Timestamp discarded
            return noTimestamp;
        }
    }

    /**
     * Holds one chunk back to reorder by timestamp: with A at 100 pending, B at 66 is added and B
     * is released; C at 133 then releases A. On equal timestamps the earlier-queued chunk wins.
     */
    private void queueChunk(BufferChunk b) {
        if (pendingChunks == null) {
            pendingChunks = new ArrayList<>();
        }
        // Make sure the new chunk isn't too old
        if (b.info.presentationTimeUs >= lastDequeuedTimeUs) {
            pendingChunks.add(b);
        }
        // If we have at least two pending chunks, find the smallest one to output
        if (pendingChunks.size() >= 2) {
            int chosenChunkIndex = -1;
            long lowestTimestamp = Long.MAX_VALUE;
            for (int i = 0; i < pendingChunks.size(); i++) {
                BufferChunk c = pendingChunks.get(i);
                if (c.info.presentationTimeUs < lowestTimestamp) {
                    lowestTimestamp = c.info.presentationTimeUs;
                    chosenChunkIndex = i;
                }
            }
            currentBuffer = pendingChunks.get(chosenChunkIndex).buffer;
            bufferInfo = pendingChunks.get(chosenChunkIndex).info;
            lastDequeuedTimeUs = pendingChunks.get(chosenChunkIndex).info.presentationTimeUs;
            pendingChunks.remove(chosenChunkIndex);
            frameReady = true;
        }
    }

    // Storage class representing individual MediaCodec output chunks. We will organize our available buffer chunks by
    // presentation timestamp, so we can always make sure we are outputting the one w/ the smallest PTS.
    private final class BufferChunk {

        public MediaCodec.BufferInfo info;
        public ByteBuffer buffer;

        public BufferChunk(MediaCodec.BufferInfo loadInfo, ByteBuffer readBuffer) {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            info.set(loadInfo.offset, loadInfo.size, loadInfo.presentationTimeUs, loadInfo.flags);
            this.info = info;
            // Sized by capacity so everything from position 0 up to the source limit fits.
            ByteBuffer buff = ByteBuffer.allocate(readBuffer.capacity());
            ((Buffer) readBuffer).rewind();
            // rewind sets position 0 without changing limit, so all bytes up to the limit are
            // copied; the second rewind leaves the source at position 0, and flip sets the copy's
            // limit to the bytes copied.
            buff.put(readBuffer);
            ((Buffer) readBuffer).rewind();
            ((Buffer) buff).flip();
            ((Buffer) buff).position(0);
            this.buffer = buff;
        }

    }


}
