package com.dravonex.spencommand;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * Stand-in for the app's native library, which reads the pen digitizer from /dev/input with root
 * (open, EVIOCGRAB, read of struct input_event, EVIOCGABS, the /proc/bus/input/devices list).
 * It does the same on files, so runs and tests feed it event streams:
 * - device list: the file "devices" in the folder the system property spencommand.input.dir names
 *   (default /proc/bus/input), in the /proc/bus/input/devices format; "H: Handlers=... eventN"
 *   names the device file eventN in spencommand.dev.dir (default /dev/input), "B: ABS=" (hex
 *   64-bit words, highest first) the axes it has.
 * - device file: Linux input_event records of 64-bit Linux, 24 bytes little-endian (tv_sec and
 *   tv_usec as 64-bit longs, u16 type, u16 code, s32 value); a read waits for records appended.
 * - axis ranges: the file beside it named like it plus ".abs", lines "code min max [fuzz]"
 *   (decimal); an axis of the ABS bitmask without a line gets 0..4095, fuzz 0.
 * - grab: the file beside it plus ".grab" holds the owner while a reader has the device grabbed;
 *   other readers then get none of its events.
 */
final class HostInput {
    private static final int EVENT_SIZE = 24;
    private static final HashMap<Integer, Device> devices = new HashMap<Integer, Device>();
    private static int nextFd = 3;

    private static final class Device {
        final String path;
        final RandomAccessFile file;
        final String owner;
        boolean closed = false;

        Device(String path, RandomAccessFile file, String owner) {
            this.path = path;
            this.file = file;
            this.owner = owner;
        }
    }

    /** The listed devices that have an event handler: {name, device file path, ABS bitmask}. */
    static List<String[]> listDevices() {
        List<String[]> list = new ArrayList<String[]>();
        File file = new File(System.getProperty("spencommand.input.dir", "/proc/bus/input"), "devices");
        String devDir = System.getProperty("spencommand.dev.dir", "/dev/input");
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String name = null, handler = null, abs = "";
            for (String line = reader.readLine(); ; line = reader.readLine()) {
                if (line == null || line.trim().isEmpty()) {
                    if (name != null && handler != null)
                        list.add(new String[] { name, new File(devDir, handler).getPath(), abs });
                    if (line == null)
                        break;
                    name = null;
                    handler = null;
                    abs = "";
                } else if (line.startsWith("N: Name=")) {
                    name = line.substring(8).trim().replaceAll("^\"|\"$", "");
                } else if (line.startsWith("H: Handlers=")) {
                    for (String h : line.substring(12).trim().split("\\s+"))
                        if (h.matches("event\\d+"))
                            handler = h;
                } else if (line.startsWith("B: ABS=")) {
                    abs = line.substring(7).trim();
                }
            }
        } catch (IOException e) {
            // No list: no devices.
        }
        return list;
    }

    /** The device's axes, each {code, min, max, fuzz}, by code. */
    static int[][] readAxes(String path) {
        TreeMap<Integer, int[]> axes = new TreeMap<Integer, int[]>();
        for (String[] device : listDevices()) {
            if (!device[1].equals(path) || device[2].isEmpty())
                continue;
            String[] words = device[2].split("\\s+");
            for (int i = 0; i < words.length; i++) {
                long bits = Long.parseUnsignedLong(words[words.length - 1 - i], 16);
                for (int b = 0; b < 64; b++)
                    if ((bits >>> b & 1) != 0)
                        axes.put(i * 64 + b, new int[] { i * 64 + b, 0, 4095, 0 });
            }
        }
        File ranges = new File(path + ".abs");
        if (ranges.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(ranges))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    String[] f = line.trim().split("\\s+");
                    if (f.length < 3)
                        continue;
                    int code = Integer.parseInt(f[0]);
                    axes.put(code, new int[] { code, Integer.parseInt(f[1]), Integer.parseInt(f[2]), f.length > 3 ? Integer.parseInt(f[3]) : 0 });
                }
            } catch (IOException e) {
                // Unreadable ranges: the bitmask's defaults stay.
            }
        }
        return axes.values().toArray(new int[axes.size()][]);
    }

    /** Opens a device file for reading from its first record; a descriptor, or -1. */
    static synchronized int openDevice(String path) {
        try {
            RandomAccessFile file = new RandomAccessFile(path, "r");
            int fd = nextFd++;
            devices.put(fd, new Device(path, file, ProcessHandle.current().pid() + ":" + fd));
            return fd;
        } catch (IOException e) {
            return -1;
        }
    }

    private static synchronized Device get(int fd) {
        return devices.get(fd);
    }

    private static String grabOwner(String path) {
        try {
            return new String(Files.readAllBytes(new File(path + ".grab").toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Waits up to timeoutMs (negative: without limit) for the next record delivered to this
     * reader and puts its type, code and value in event. 1 read, 0 timeout, -1 closed or gone.
     */
    static int readEvent(int fd, int[] event, int timeoutMs) {
        Device device = get(fd);
        if (device == null)
            return -1;
        long deadline = System.currentTimeMillis() + timeoutMs;
        byte[] record = new byte[EVENT_SIZE];
        while (true) {
            synchronized (device) {
                try {
                    if (device.closed || !new File(device.path).exists())
                        return -1;
                    while (device.file.length() - device.file.getFilePointer() >= EVENT_SIZE) {
                        device.file.readFully(record);
                        String owner = grabOwner(device.path);
                        if (owner != null && !owner.equals(device.owner))
                            continue;
                        ByteBuffer buffer = ByteBuffer.wrap(record).order(ByteOrder.LITTLE_ENDIAN);
                        event[0] = buffer.getShort(16) & 0xffff;
                        event[1] = buffer.getShort(18) & 0xffff;
                        event[2] = buffer.getInt(20);
                        return 1;
                    }
                } catch (IOException e) {
                    return -1;
                }
            }
            if (timeoutMs >= 0 && System.currentTimeMillis() >= deadline)
                return 0;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return 0;
            }
        }
    }

    /** Moves the reader past the records already in the file. */
    static void skipPending(int fd) {
        Device device = get(fd);
        if (device == null)
            return;
        synchronized (device) {
            try {
                device.file.seek(device.file.length());
            } catch (IOException e) {
                // A closed file has nothing pending.
            }
        }
    }

    /**
     * Grabs (on) or releases the device for this reader. Grabbing fails while another reader
     * holds it; releasing fails when this reader doesn't hold it.
     */
    static synchronized boolean grab(int fd, boolean on) {
        Device device = get(fd);
        if (device == null || device.closed)
            return false;
        File mark = new File(device.path + ".grab");
        String owner = grabOwner(device.path);
        if (!on)
            return device.owner.equals(owner) && mark.delete();
        if (owner != null)
            return owner.equals(device.owner);
        try (FileOutputStream out = new FileOutputStream(mark)) {
            out.write(device.owner.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Closes the descriptor, releasing its grab as closing a device does. */
    static void closeDevice(int fd) {
        Device device = get(fd);
        if (device == null)
            return;
        grab(fd, false);
        synchronized (device) {
            device.closed = true;
            try {
                device.file.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
        synchronized (HostInput.class) {
            devices.remove(fd);
        }
    }
}
