// Stand-in for the phone's media player (MMAPI Manager): it shadows MicroEmulator 2.0.4's Manager, whose
// Player always reports CLOSED, duration 0 and has no VolumeControl. Its players (LinePlayer) decode with
// javax.sound (WAV as is, MP3 through mp3spi) and play in real time to the host's audio line (the audio sink).
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;

public final class Manager {

    private Manager() {
    }

    /** Opens the locator (file:///root/..., http://...) through the emulator's Connector, as the phone does. */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) {
            throw new IllegalArgumentException("locator is null");
        }
        InputConnection c = (InputConnection) Connector.open(locator, Connector.READ);
        try { // read it now, so the connection is closed (MicroEmulator counts open file connections)
            InputStream in = c.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            return new LinePlayer(new ByteArrayInputStream(out.toByteArray()), null);
        } finally {
            c.close();
        }
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException("stream is null");
        }
        return new LinePlayer(stream, type);
    }
}
