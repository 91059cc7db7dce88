package com.dravonex.spencommand;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * The host's input devices for tests: a device list in the /proc/bus/input/devices format and the
 * device files the HostInput stand-in reads (the pen "sec_e-pen" with its axes, a touchscreen
 * and a keypad), and the pen's Linux input_event stream that a test writes.
 */
public final class PenDevice {

    public static final int EV_SYN = 0, EV_KEY = 1, EV_ABS = 3, EV_SW = 5;
    public static final int BTN_TOOL_PEN = 320, BTN_TOUCH = 330, BTN_STYLUS = 331, SW_PEN_INSERTED = 15;

    public final File pen, touchscreen, keypad;

    private PenDevice(final File dir) {
        pen = new File(dir, "event1");
        touchscreen = new File(dir, "event2");
        keypad = new File(dir, "event3");
    }

    /** Lists the three devices in a new folder and points the app at it. */
    public static PenDevice install() throws IOException {
        final File dir = Files.createTempDirectory("input").toFile();
        final PenDevice device = new PenDevice(dir);
        Files.write(new File(dir, "devices").toPath(), (
                "I: Bus=0000 Vendor=0000 Product=0000 Version=0000\nN: Name=\"sec_e-pen\"\nH: Handlers=event1\nB: ABS=f000003\n\n"
                + "I: Bus=0000 Vendor=0000 Product=0000 Version=0000\nN: Name=\"sec_touchscreen\"\nH: Handlers=event2\nB: ABS=3\n\n"
                + "I: Bus=0000 Vendor=0000 Product=0000 Version=0000\nN: Name=\"gpio-keys\"\nH: Handlers=event3\n\n").getBytes("UTF-8"));
        Files.write(new File(dir, "event1.abs").toPath(), "0 0 10879\n1 0 17279\n24 0 4095\n25 0 255\n26 -63 63\n27 -63 63\n".getBytes("UTF-8"));
        for (File f : new File[] { device.pen, device.touchscreen, device.keypad })
            f.createNewFile();
        System.setProperty("spencommand.input.dir", dir.getPath());
        System.setProperty("spencommand.dev.dir", dir.getPath());
        return device;
    }

    /** Appends input_event records (type, code, value triples) to the pen's stream. */
    public void write(final int... events) throws IOException {
        final ByteBuffer buffer = ByteBuffer.allocate(24 * (events.length / 3)).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i + 2 < events.length; i += 3)
            buffer.putLong(0).putLong(0).putShort((short) events[i]).putShort((short) events[i + 1]).putInt(events[i + 2]);
        try (FileOutputStream out = new FileOutputStream(pen, true)) {
            out.write(buffer.array());
        }
    }
}
