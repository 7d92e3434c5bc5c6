/*
 * Stand-in for a CarLife head unit (a device that can't be had here), written from the phone's
 * side of the link (MsgProcess). It talks to the phone over a loopback socket whose streams stand
 * for the USB accessory's: it sends version, info, an authentication request with a random value,
 * VIDEO_ENCODER_INIT / START / PAUSE and the touch and key reports it is told to, and records what
 * the phone sends for reading.
 */
package headunit;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CarLifeHeadUnit implements AutoCloseable {
    /** One message the phone sent. */
    public static final class Received {
        public final int channel, serviceType;
        public final byte[] body;

        Received(int channel, int serviceType, byte[] body) { this.channel = channel; this.serviceType = serviceType; this.body = body; }

        /** The varint and string fields of a protobuf body by number. */
        public Map<Integer, Object> fields() throws IOException {
            Map<Integer, Object> values = new HashMap<>();
            CodedInputStream in = CodedInputStream.newInstance(body);
            int tag;
            while ((tag = in.readTag()) != 0) {
                if ((tag & 7) == 0) values.put(tag >>> 3, in.readInt32());
                else if ((tag & 7) == 2) values.put(tag >>> 3, in.readStringRequireUtf8());
                else in.skipField(tag);
            }
            return values;
        }
    }

    private final Socket unit, phone;
    private final DataInputStream fromPhone;
    private final OutputStream toPhone;
    private final List<Received> received = new ArrayList<>();
    private final String randomValue = Long.toHexString(new SecureRandom().nextLong());
    private long pcmBytes, nonZeroPcmSamples;
    private final Thread reader;

    public CarLifeHeadUnit() throws IOException {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            phone = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
            unit = server.accept();
        }
        fromPhone = new DataInputStream(unit.getInputStream());
        toPhone = unit.getOutputStream();
        reader = new Thread(this::readLoop, "head-unit-stand-in");
        reader.setDaemon(true);
        reader.start();
    }

    /** The stream the phone reads from, as the accessory's input. */
    public InputStream phoneInput() throws IOException { return phone.getInputStream(); }

    /** The stream the phone writes to, as the accessory's output. */
    public OutputStream phoneOutput() throws IOException { return phone.getOutputStream(); }

    public String randomValue() { return randomValue; }

    /** Version 1.0, info with this cuid, an authentication request, then the video init. */
    public void connect(int width, int height, int fps, String cuid) throws IOException {
        command(0x00018001, fields(1, 1, 2, 0));
        command(0x00018003, fields(1, "Linux", 2, "stand-in", 3, cuid));
        command(0x00018005, fields(1, randomValue));
        videoInit(width, height, fps);
    }

    public void videoInit(int width, int height, int fps) throws IOException { command(0x00018007, fields(1, width, 2, height, 3, fps)); }

    public void videoStart() throws IOException { command(0x00018009, new byte[0]); }

    public void videoPause() throws IOException { command(0x0001800B, new byte[0]); }

    /** A finger going down at x, y (head-unit pixels). */
    public void touchDown(int x, int y) throws IOException { report(3, 0, x); report(3, 1, y); report(1, 0x14a, 1); report(0, 0, 0); }

    public void touchMove(int x, int y) throws IOException { report(3, 0, x); report(3, 1, y); report(0, 0, 0); }

    public void touchUp(int x, int y) throws IOException { report(3, 0, x); report(3, 1, y); report(1, 0x14a, 0); report(0, 0, 0); }

    public void tap(int x, int y) throws IOException { touchDown(x, y); touchUp(x, y); }

    /** A media key press: 163 next, 165 previous, 200 play, 201 pause. */
    public void key(int code) throws IOException { report(1, code, 1); report(0, 0, 0); report(1, code, 0); report(0, 0, 0); }

    /** One input report: a Linux-style input event. */
    public void report(int type, int code, int value) throws IOException {
        send(6, 0x00068001, fields(1, type, 2, code, 3, value));
    }

    /** Raw bytes to the phone, for broken frames. */
    public synchronized void raw(byte[] bytes) throws IOException { toPhone.write(bytes); toPhone.flush(); }

    private void command(int serviceType, byte[] body) throws IOException { send(1, serviceType, body); }

    private synchronized void send(int channel, int serviceType, byte[] body) throws IOException {
        ByteBuffer frame = ByteBuffer.allocate(16 + body.length);
        frame.putInt(channel).putInt(8 + body.length).putShort((short) body.length).putShort((short) 0).putInt(serviceType).put(body);
        toPhone.write(frame.array());
        toPhone.flush();
    }

    private static byte[] fields(Object... numberValue) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        for (int i = 0; i + 1 < numberValue.length; i += 2) {
            if (numberValue[i + 1] instanceof String) out.writeString((Integer) numberValue[i], (String) numberValue[i + 1]);
            else out.writeInt32((Integer) numberValue[i], (Integer) numberValue[i + 1]);
        }
        out.flush();
        return bytes.toByteArray();
    }

    private void readLoop() {
        try {
            while (true) {
                int channel = fromPhone.readInt();
                byte[] payload = new byte[fromPhone.readInt()];
                fromPhone.readFully(payload);
                ByteBuffer b = ByteBuffer.wrap(payload);
                boolean command = channel == 1 || channel == 6;
                int length = command ? b.getShort() & 0xffff : b.getInt();
                if (command) b.getShort(); else b.getInt();
                int serviceType = b.getInt();
                byte[] body = new byte[length];
                b.get(body);
                synchronized (this) {
                    if (serviceType == 0x00030003) {
                        pcmBytes += body.length;
                        for (int i = 0; i + 1 < body.length; i += 2) if (body[i] != 0 || body[i + 1] != 0) nonZeroPcmSamples++;
                        if (received.stream().anyMatch(r -> r.serviceType == 0x00030003)) { notifyAll(); continue; }
                    }
                    received.add(new Received(channel, serviceType, body));
                    notifyAll();
                }
            }
        } catch (IOException ended) {
            // The phone closed the link.
        }
    }

    /** Everything recorded so far with this service type (PCM data only once, counted in pcmBytes). */
    public synchronized List<Received> received(int serviceType) {
        List<Received> list = new ArrayList<>();
        for (Received r : received) if (r.serviceType == serviceType) list.add(r);
        return list;
    }

    /** Waits up to timeoutMs for a message with this service type and returns the first one. */
    public synchronized Received await(int serviceType, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (received(serviceType).isEmpty()) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) throw new AssertionError("head unit got no message 0x" + Integer.toHexString(serviceType));
            wait(left);
        }
        return received(serviceType).get(0);
    }

    public synchronized long pcmBytes() { return pcmBytes; }

    public synchronized long nonZeroPcmSamples() { return nonZeroPcmSamples; }

    @Override public void close() throws IOException {
        unit.close();
        phone.close();
    }
}
