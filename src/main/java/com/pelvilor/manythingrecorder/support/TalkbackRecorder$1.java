package com.pelvilor.manythingrecorder.support;

import com.pelvilor.utils.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

//Writes raw audio chunks, each prefixed by the data tag and its length, then encodes the file
public final class TalkbackRecorder$1 extends Thread {
    final TalkbackRecorder recorder;

    public TalkbackRecorder$1(TalkbackRecorder recorder) {
        this.recorder = recorder;
    }

    /**
     * Captures until interrupted, then always starts encoding in the finally block, even after an
     * IOException.
     */
    @Override
    public final void run() {
        try {
            recorder.recording = true;
            recorder.recordFile = new File(TalkbackRecorder.outputPath);
            // Any earlier file at the shared path is removed before writing.
            if(recorder.recordFile.exists()) recorder.recordFile.delete();
            recorder.fileOutput = new FileOutputStream(recorder.recordFile);

            while(!Thread.interrupted()){
                byte[] audioBuffer = new byte[recorder.bufferSize];
                // Each chunk is the tag, then the count returned by read as 4 big-endian bytes,
                // then the buffer.
                int size = recorder.audioRecord.read(audioBuffer, 0, recorder.bufferSize);
                recorder.fileOutput.write(recorder.dataTag);
                recorder.fileOutput.write(ByteBuffer.allocate(4).putInt(size).array());
                recorder.fileOutput.write(audioBuffer);
            }
        } catch (IOException e) {
            e.toString();
        }
        finally {
            IoUtils.closeQuietly(recorder.fileOutput);

            try {
                recorder.startEncoder();
            } catch (IOException e) {
                e.toString();
            }
            // Cleared while encoding still runs on its own threads. The mux thread clears it again
            // when it finishes.
            recorder.recording = false;
        }
    }
}
