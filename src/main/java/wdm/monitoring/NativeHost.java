package wdm.monitoring;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * The native-messaging host the browser starts (see NativeMessagingHostInstaller): for each
 * message the extension sends, it answers where the browser monitor listens and the token its
 * requests must carry. Messages are JSON behind a 4-byte length in native byte order.
 */
public final class NativeHost {

    public static void main(String[] args) throws IOException {
        DataInputStream in = new DataInputStream(System.in);
        OutputStream out = System.out;
        byte[] len = new byte[4];
        // The loop ends when read returns -1 because the browser closed stdin.
        while (in.read(len) == 4) {
            int n = ByteBuffer.wrap(len).order(ByteOrder.nativeOrder()).getInt();
            // The body is read and thrown away so the next read starts at the next length prefix.
            // Every message gets the same reply.
            in.readFully(new byte[n]);
            byte[] reply = ("{\"port\":" + BrowserMonitor.PORT + ",\"token\":\"" + LocalToken.get() + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            // The reply's length prefix uses the same native byte order as incoming messages.
            out.write(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(reply.length).array());
            out.write(reply);
            // Flushed so the browser gets each reply at once, not when the buffer fills.
            out.flush();
        }
    }
}
