// Stand-in for the phone's media player: the Player that Manager (stand-in) makes. Keeps the MMAPI states,
// reads the whole clip at realize, decodes it with javax.sound (MP3 through mp3spi) and writes the PCM to a
// SourceDataLine from its own thread in real time; media time runs with the clock while started.
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

final class LinePlayer implements Player, Runnable {
    private InputStream source;
    private String contentType;
    private byte[] data;
    private AudioFormat pcm;
    private SourceDataLine line;
    private final LineVolume volume = new LineVolume(this);
    private final Vector listeners = new Vector();
    private int state = UNREALIZED;
    private long duration = TIME_UNKNOWN;
    private long position;        // media time (us) when not started, or where the current run began
    private long runStart;        // wall-clock ms when the current run began (the sink plays in real time)
    private AudioInputStream playing;
    private Thread thread;
    private volatile boolean running;
    private int loops = 1;

    LinePlayer(InputStream source, String contentType) {
        this.source = source;
        this.contentType = contentType;
    }

    public synchronized void realize() throws MediaException {
        checkClosed();
        if (state != UNREALIZED) {
            return;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = source.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            source.close();
            source = null;
            data = out.toByteArray();
            AudioFileFormat ff = AudioSystem.getAudioFileFormat(new ByteArrayInputStream(data));
            duration = durationOf(ff);
            if (duration == TIME_UNKNOWN) { // mp3spi tells an MP3's duration only for a file of known length
                File tmp = File.createTempFile("clip", ".mp3");
                try {
                    FileOutputStream out2 = new FileOutputStream(tmp);
                    out2.write(data);
                    out2.close();
                    duration = durationOf(AudioSystem.getAudioFileFormat(tmp));
                } finally {
                    tmp.delete();
                }
            }
            if (contentType == null) {
                contentType = ff.getType() == AudioFileFormat.Type.WAVE ? "audio/x-wav" : "audio/mpeg";
            }
            decode(0).close();
        } catch (Exception e) {
            throw new MediaException("cannot realize: " + e);
        }
        state = REALIZED;
    }

    private static long durationOf(AudioFileFormat ff) {
        Object us = ff.properties().get("duration");
        if (us instanceof Long) {
            return ((Long) us).longValue();
        }
        return ff.getFrameLength() > 0 ? (long) (ff.getFrameLength() * 1000000.0 / ff.getFormat().getFrameRate())
                : TIME_UNKNOWN;
    }

    /** A PCM stream of the clip, positioned at the given media time (us). */
    private AudioInputStream decode(long fromUs) throws Exception {
        AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data));
        AudioFormat f = in.getFormat();
        if (f.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED)
                || f.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED)) {
            pcm = f;
            in.skip((long) (fromUs / 1000000.0 * f.getFrameRate()) * f.getFrameSize());
            return in;
        }
        pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
                f.getSampleRate(), 16, f.getChannels(), f.getChannels() * 2, f.getSampleRate(), false);
        if (fromUs > 0 && duration > 0) { // compressed: start at the frame near the time's share of the bytes
            int off = frameAt(fromUs);
            if (off >= data.length - 4) {
                return new AudioInputStream(new ByteArrayInputStream(new byte[0]), pcm, 0);
            }
            in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data, off, data.length - off));
        }
        return AudioSystem.getAudioInputStream(pcm, in);
    }

    /** Offset of the first MPEG frame header (like the clip's first, past an ID3v2 tag) at or after the time's share. */
    private int frameAt(long us) {
        int first = data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3'
                ? 10 + ((data[6] & 0x7F) << 21 | (data[7] & 0x7F) << 14 | (data[8] & 0x7F) << 7 | (data[9] & 0x7F)) : 0;
        while (first < data.length - 3 && !(data[first] == -1 && (data[first + 1] & 0xE0) == 0xE0
                && (data[first + 2] & 0xF0) != 0xF0)) {
            first++;
        }
        int off = first + (int) ((data.length - first) * ((double) us / duration));
        while (off < data.length - 3 && !(data[off] == -1 && data[off + 1] == data[first + 1]
                && (data[off + 2] & 0x0C) == (data[first + 2] & 0x0C) && (data[off + 2] & 0xF0) != 0xF0)) {
            off++;
        }
        return Math.min(off, data.length);
    }

    public synchronized void prefetch() throws MediaException {
        checkClosed();
        if (state == UNREALIZED) {
            realize();
        }
        if (state != REALIZED) {
            return;
        }
        try {
            line = AudioSystem.getSourceDataLine(pcm);
            line.open(pcm);
        } catch (Exception e) {
            line = null;
            throw new MediaException("no audio line: " + e);
        }
        volume.apply(line);
        state = PREFETCHED;
    }

    public void start() throws MediaException {
        long t;
        synchronized (this) {
            checkClosed();
            if (state == STARTED) {
                return;
            }
            prefetch();
            if (duration > 0 && position >= duration) { // at the end of media: from the beginning
                position = 0;
            }
            play();
            t = position;
        }
        fire(PlayerListener.STARTED, new Long(t));
    }

    /** Starts the writing thread from the current position. */
    private void play() throws MediaException {
        try {
            playing = decode(position);
        } catch (Exception e) {
            throw new MediaException("cannot decode: " + e);
        }
        if (!line.isOpen()) {
            try {
                line.open(pcm);
            } catch (Exception e) {
                throw new MediaException("no audio line: " + e);
            }
            volume.apply(line);
        }
        runStart = System.currentTimeMillis();
        running = true;
        line.start();
        state = STARTED;
        thread = new Thread(this, "media-player");
        thread.start();
    }

    public void run() {
        AudioInputStream in = playing;
        byte[] buf = new byte[4096 / pcm.getFrameSize() * pcm.getFrameSize()];
        long frames = 0;
        try {
            for (int n; running && (n = in.read(buf)) >= 0; ) { // the MP3 decoder gives 0 for a frame it drops
                frames += line.write(buf, 0, n) / pcm.getFrameSize();
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        long end = runStart + (long) (frames * 1000.0 / pcm.getFrameRate());
        while (running && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        long t;
        synchronized (this) {
            if (!running || thread != Thread.currentThread()) {
                return;
            }
            running = false;
            thread = null;
            line.stop();
            position = t = duration > 0 ? duration : position + (System.currentTimeMillis() - runStart) * 1000;
            state = PREFETCHED;
            if (loops != 1) {
                if (loops > 1) {
                    loops--;
                }
                position = 0;
                try {
                    play();
                } catch (MediaException e) {
                    e.printStackTrace();
                }
            }
        }
        fire(PlayerListener.END_OF_MEDIA, new Long(t));
    }

    /** Stops the writing thread and the line; the position stays where the line was. Holds the lock. */
    private void halt() {
        // stopped at the end before the writing thread told it: just short of it, so start() plays to the end of media
        position = duration > 0 ? Math.min(getMediaTime(), duration - 1) : getMediaTime();
        running = false;
        line.stop();
        long deadline = System.currentTimeMillis() + 1000;
        while (thread != null && thread.isAlive() && thread != Thread.currentThread()
                && System.currentTimeMillis() < deadline) {
            try {
                wait(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        thread = null;
        line.close(); // reopened by play(): drops what the sink still buffers
        state = PREFETCHED;
    }

    public void stop() throws MediaException {
        long t;
        synchronized (this) {
            checkClosed();
            if (state != STARTED) {
                return;
            }
            halt();
            t = position;
        }
        fire(PlayerListener.STOPPED, new Long(t));
    }

    public void deallocate() {
        try {
            stop();
        } catch (MediaException e) {
            e.printStackTrace();
        }
        synchronized (this) {
            if (state == STARTED) {
                halt();
            }
            if (state == PREFETCHED) {
                line.close();
                line = null;
                state = REALIZED;
            }
        }
    }

    public void close() {
        synchronized (this) {
            if (state == CLOSED) {
                return;
            }
            if (state == STARTED) {
                halt();
            }
            if (line != null) {
                line.close();
                line = null;
            }
            data = null;
            state = CLOSED;
        }
        fire(PlayerListener.CLOSED, null);
    }

    public long setMediaTime(long now) throws MediaException {
        synchronized (this) {
            checkClosed();
            if (state == UNREALIZED) {
                throw new IllegalStateException("unrealized");
            }
            now = Math.max(0, duration > 0 ? Math.min(now, duration) : now);
            if (state == STARTED) {
                halt();
                position = now;
                play();
            } else {
                position = now;
            }
            return now;
        }
    }

    public synchronized long getMediaTime() {
        // Once closed this gives TIME_UNKNOWN, whereas MMAPI's Player.getMediaTime throws
        // IllegalStateException in the CLOSED state.
        if (state == CLOSED) {
            return TIME_UNKNOWN;
        }
        if (state != STARTED) {
            return position;
        }
        long t = position + (System.currentTimeMillis() - runStart) * 1000;
        return duration > 0 && t > duration ? duration : t;
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized long getDuration() {
        // Gives TIME_UNKNOWN when closed, whereas MMAPI's getDuration throws IllegalStateException
        // in the CLOSED state.
        return state == CLOSED ? TIME_UNKNOWN : duration;
    }

    public String getContentType() {
        // Returns the type in any state, and it can be null before realize, whereas MMAPI throws
        // IllegalStateException for an unrealized or closed Player.
        return contentType;
    }

    public synchronized void setLoopCount(int count) {
        checkClosed();
        if (state == STARTED) {
            throw new IllegalStateException("started");
        }
        if (count == 0) {
            throw new IllegalArgumentException("loop count 0");
        }
        loops = count;
    }

    public void addPlayerListener(PlayerListener l) {
        checkClosed();
        if (l != null && !listeners.contains(l)) {
            listeners.addElement(l);
        }
    }

    public void removePlayerListener(PlayerListener l) {
        // Has no closed check, whereas MMAPI throws IllegalStateException when the Player is
        // closed.
        listeners.removeElement(l);
    }

    public Control[] getControls() {
        // Gives the volume control in every state, whereas MMAPI throws IllegalStateException for
        // an unrealized or closed Player.
        return new Control[] {volume};
    }

    public Control getControl(String type) {
        if (state == UNREALIZED || state == CLOSED) {
            throw new IllegalStateException("state " + state);
        }
        return "VolumeControl".equals(type) || "javax.microedition.media.control.VolumeControl".equals(type)
                ? volume : null;
    }

    synchronized SourceDataLine line() {
        return line;
    }

    void fire(String event, Object data) {
        Vector copy = (Vector) listeners.clone();
        for (int i = 0; i < copy.size(); i++) {
            ((PlayerListener) copy.elementAt(i)).playerUpdate(this, event, data);
        }
    }

    private void checkClosed() {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
    }
}
