package com.dravonex.spencommand;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bridge to the pen digitizer's Linux input device. The device work itself (device list, open,
 * grab, reading input_event records, axis ranges) is done by HostInput, the stand-in for the
 * app's native library.
 */
final class NDKClass {
    private static final int EV_KEY = 1;
    private static final int EV_ABS = 3;
    private static final int EV_SW = 5;

    /** Handles that are open, for getTable. */
    private static final ArrayList<NdkHandle> openHandles = new ArrayList<NdkHandle>();
    /** Devices held grabbed by setDeviceEnabled(path, false), by path. */
    private static final HashMap<String, Integer> locks = new HashMap<String, Integer>();

    /**
     * Range of one absolute axis. type is its evdev ABS code (0 X, 1 Y, 24 pressure, 25 distance,
     * 26 tilt X, 27 tilt Y); threshold is the axis' fuzz.
     */
    static final class AxisRange {
        int type;
        int min;
        int max;
        int threshold;

        AxisRange(int type, int min, int max, int threshold) {
            this.type = type;
            this.min = min;
            this.max = max;
            this.threshold = threshold;
        }
    }

    /** One entry of the device profile list. */
    static final class ParsedEntry {
        String name;
        String icon;
        String desc;
        xmlReader.CodeGroup group;

        ParsedEntry(String name, String icon, String desc, xmlReader.CodeGroup group) {
            this.name = name;
            this.icon = icon;
            this.desc = desc;
            this.group = group;
        }
    }

    /** The profile of one device: the codes of its entry, by which poll reports events. */
    static final class ProfileConfig {
        xmlReader.CodeGroup definition;
        String name;
        String icon;
        String desc;

        ProfileConfig(ParsedEntry entry) {
            this.definition = entry.group;
            this.name = entry.name;
            this.icon = entry.icon;
            this.desc = entry.desc;
        }
    }

    /**
     * An open input device. id is its descriptor in HostInput; flag is set while the handle holds
     * the device grabbed (no one else gets its events).
     */
    static class NdkHandle {
        volatile boolean started = false;
        String name;
        int id;
        ProfileConfig config;
        ArrayList<AxisRange> axisRanges = new ArrayList<AxisRange>();
        boolean flag = false;
        /** Value of the event the last poll reported. */
        int lastValue = 0;
        private boolean keys = true;
        private boolean axes = true;
        private boolean switches = true;
        private boolean closed = false;
        /** Last value seen on each axis, by ABS code. */
        private final ConcurrentHashMap<Integer, Integer> axisValues = new ConcurrentHashMap<Integer, Integer>();

        NdkHandle(String name, int id, ProfileConfig config) {
            this.name = name;
            this.id = id;
            this.config = config;
        }

        /** Drops the events already waiting on the device, so polling starts with new ones. */
        void prepare() {
            HostInput.skipPending(id);
        }

        /**
         * Starts reporting events. grab holds the device exclusively; keys, axes and switches
         * choose which of EV_KEY, EV_ABS and EV_SW events poll reports (others always pass).
         * Returns 0, or -1 when the handle is released or another reader holds the grab.
         */
        int start(boolean grab, boolean keys, boolean axes, boolean switches) {
            if (closed)
                return -1;
            if (grab != flag) {
                if (!HostInput.grab(id, grab))
                    return -1;
                flag = grab;
            }
            this.keys = keys;
            this.axes = axes;
            this.switches = switches;
            started = true;
            return 0;
        }

        /** Stops reporting and gives up a grab. Returns 0, or -1 when the grab can't be released. */
        int stop() {
            started = false;
            if (flag) {
                flag = false;
                if (!HostInput.grab(id, false))
                    return -1;
            }
            return 0;
        }

        /**
         * Waits up to timeoutMs (a negative value waits without limit) for the next event that
         * matches one of the profile's codes and returns that code's index (a
         * CursorSession.EventType code), with the event's value in lastValue. -1 on timeout, -2
         * when the handle is not started or the device can't be read.
         */
        int poll(int timeoutMs) {
            int[] event = new int[3];
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (started) {
                int wait = timeoutMs < 0 ? -1 : (int) Math.max(0, deadline - System.currentTimeMillis());
                int read = HostInput.readEvent(id, event, wait);
                if (read < 0)
                    return -2;
                if (read == 0)
                    return -1;
                if (event[0] == EV_ABS)
                    axisValues.put(event[1], event[2]);
                if ((event[0] == EV_KEY && !keys) || (event[0] == EV_ABS && !axes) || (event[0] == EV_SW && !switches))
                    continue;
                int index = match(event[0], event[1], event[2]);
                if (index >= 0) {
                    lastValue = event[2];
                    return index;
                }
            }
            return -2;
        }

        /** Index of the first profile code for this event; key and switch codes also need the value. */
        private int match(int type, int code, int value) {
            if (config == null || config.definition == null)
                return -1;
            for (xmlReader.XMLCode item : config.definition.codes) {
                if (item.index < 0 || item.kind != type || (item.param != -1 && item.param != code))
                    continue;
                if ((type == EV_KEY || type == EV_SW) && item.value != value)
                    continue;
                return item.index;
            }
            return -1;
        }

        /** Stops and closes the device; the handle can't be started again. */
        void release() {
            stop();
            closed = true;
            HostInput.closeDevice(id);
            synchronized (openHandles) {
                openHandles.remove(this);
            }
        }

        private AxisRange getAxis(int type) {
            for (AxisRange range : axisRanges) {
                if (range.type == type)
                    return range;
            }
            return null;
        }

        /** Minimum of the axis with that ABS code, 0 if the device has no such axis. */
        int getMinValue(int type) {
            AxisRange range = getAxis(type);
            return range == null ? 0 : range.min;
        }

        /** Maximum of the axis with that ABS code, 0 if the device has no such axis. */
        int getMaxValue(int type) {
            AxisRange range = getAxis(type);
            return range == null ? 0 : range.max;
        }

        /**
         * The axis' last value read from the device, its minimum before any; -8 (as CursorSession
         * without a profile) if the device has no such axis.
         */
        int getFallbackValue(int type) {
            AxisRange range = getAxis(type);
            if (range == null)
                return -8;
            Integer value = axisValues.get(type);
            return value == null ? range.min : value;
        }
    }

    /**
     * The axis table of the open devices for one ABS code: a row {id, min, max, threshold} for
     * each open handle that has that axis.
     */
    static int[][] getTable(int index) {
        ArrayList<int[]> rows = new ArrayList<int[]>();
        synchronized (openHandles) {
            for (NdkHandle handle : openHandles) {
                AxisRange range = handle.getAxis(index);
                if (range != null)
                    rows.add(new int[] { handle.id, range.min, range.max, range.threshold });
            }
        }
        return rows.toArray(new int[rows.size()][]);
    }

    /** Opens an input device file with its axis ranges; null if it can't be opened. */
    static NdkHandle open(String devicePath, String name, ProfileConfig config) {
        int fd = HostInput.openDevice(devicePath);
        if (fd < 0)
            return null;
        NdkHandle handle = new NdkHandle(name, fd, config);
        for (int[] axis : HostInput.readAxes(devicePath))
            handle.axisRanges.add(new AxisRange(axis[0], axis[1], axis[2], axis[3]));
        synchronized (openHandles) {
            openHandles.add(handle);
        }
        return handle;
    }

    /** The input devices the host lists, each {name, device file path}. */
    static List<String[]> listInputDevices() {
        List<String[]> devices = new ArrayList<String[]>();
        for (String[] device : HostInput.listDevices())
            devices.add(new String[] { device[0], device[1] });
        return devices;
    }

    /**
     * Disabling grabs the device so no one else gets its events (the touchscreen lock); enabling
     * lets it go. Returns success.
     */
    static boolean setDeviceEnabled(String devicePath, boolean enabled) {
        synchronized (locks) {
            Integer fd = locks.get(devicePath);
            if (enabled) {
                if (fd == null)
                    return true;
                locks.remove(devicePath);
                boolean released = HostInput.grab(fd, false);
                HostInput.closeDevice(fd);
                return released;
            }
            if (fd != null)
                return true;
            int lockFd = HostInput.openDevice(devicePath);
            if (lockFd < 0)
                return false;
            if (!HostInput.grab(lockFd, true)) {
                HostInput.closeDevice(lockFd);
                return false;
            }
            locks.put(devicePath, lockFd);
            return true;
        }
    }

    /**
     * The profile of that device from the entry list the app ships (assets/device_profiles.txt), or
     * of its default entry (name "*"); null if neither is there or the list can't be read.
     */
    static ProfileConfig loadProfile(Context context, String deviceName) {
        List<ParsedEntry> entries;
        try {
            entries = readEntries(context.getAssets().open("device_profiles.txt"));
        } catch (IOException | RuntimeException e) {
            return null;
        }
        ParsedEntry fallback = null;
        for (ParsedEntry entry : entries) {
            if (entry.name.equals(deviceName))
                return new ProfileConfig(entry);
            if (fallback == null && entry.name.equals("*"))
                fallback = entry;
        }
        return fallback == null ? null : new ProfileConfig(fallback);
    }

    /**
     * Reads the entry list: xmlReader.EntryListParser can't read it as XML (its element names are
     * hidden strings), so each entry stands as a line "name;icon;desc;type" followed by its codes,
     * one indented line each: "code;kind;param;value[;min;max]". code and param are in
     * XorStringDecoder's encoding, as the parser reads them; a param "*" matches any event code.
     */
    private static List<ParsedEntry> readEntries(InputStream in) throws IOException {
        xmlReader.EntryListParser parser = new xmlReader.EntryListParser(in);
        List<ParsedEntry> entries = new ArrayList<ParsedEntry>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty() || line.trim().startsWith("#"))
                    continue;
                String[] f = line.trim().split(";", -1);
                if (!Character.isWhitespace(line.charAt(0))) {
                    xmlReader.CodeGroup group = new xmlReader.CodeGroup(new ArrayList<xmlReader.XMLCode>(), AppConfig.parseType(f[3]));
                    entries.add(new ParsedEntry(f[0], f[1], f[2], group));
                    continue;
                }
                String code = parser.decoder.decode(f[0]);
                String param = parser.decoder.decode(f[2]);
                if (param.equals("*"))
                    param = "-1";
                int min = f.length > 5 ? Integer.parseInt(f[4]) : 0;
                int max = f.length > 5 ? Integer.parseInt(f[5]) : 0;
                entries.get(entries.size() - 1).group.codes.add(new xmlReader.XMLCode(parser.g_codeTable, code,
                        Integer.parseInt(f[1]), Integer.parseInt(param), Integer.parseInt(f[3]), min, max));
            }
        } finally {
            reader.close();
        }
        return entries;
    }
}
