/*
 * Frames messages on a socket as a four-byte big-endian length followed by that many payload
 * bytes; read and write are the two ends of this format.
 */
package com.zalrorex.liveboard.network.wifi.wifidirect.connection;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class MessageUtils {

    public static byte[] read(Socket socket) throws IOException {
        InputStream is = socket.getInputStream();
        // The Data wrappers are not closed, since closing them would close the socket's stream.
        DataInputStream dis = new DataInputStream(is);
        int bytesLength = dis.readInt();
        // A negative length can't be a valid frame; a length of zero skips the loop and yields an
        // empty array.
        if (bytesLength < 0) {
            throw new IOException("Invalid message length: " + bytesLength);
        }
        // The capacity is capped so a large declared length does not allocate up front; for
        // example, a length of 20000 is read in chunks of 8192, 8192 and 3616.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(bytesLength, 8192));
        byte[] buffer = new byte[8192];
        int remaining = bytesLength;
        while (remaining > 0) {
            int count = dis.read(buffer, 0, Math.min(buffer.length, remaining));
            // If the stream ends partway through a frame, this is reported as an EOFException.
            if (count < 0) {
                throw new EOFException();
            }
            bos.write(buffer, 0, count);
            remaining -= count;
        }
        return bos.toByteArray();
    }

    public static void write(Socket socket, byte[] messageBytes) throws IOException {
        OutputStream os = socket.getOutputStream();
        DataOutputStream dos = new DataOutputStream(os);
        dos.writeInt(messageBytes.length);
        dos.write(messageBytes);
        dos.flush();
    }
}
