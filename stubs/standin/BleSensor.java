// Stand-in for a BLE heart-rate sensor, which a build machine does not have. Under Robolectric's
// Bluetooth shadows it advertises, accepts the library's GATT connection, offers the services the
// library looks for and answers in the byte formats that taltero.benegearlib parses, computed from
// the values in its fields.
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gives a BLE heart-rate sensor to tests run under Robolectric's Bluetooth shadows. inRange names
 * the device, registers accept as its GATT connection interceptor and starts one shared daemon
 * scheduler that runs tick every 100 ms. Each tick, every sensor in range does several things. It
 * advertises on every fifth tick to the scan callbacks held by the shadow scanner. On every tenth
 * tick it sends heart rate and signal quality over each open link, and it sends a waveform packet
 * over each open link on every tick. Each notification goes out only once the library has written
 * 1 into that characteristic's client configuration descriptor. A Link answers the library's reads
 * from read and hands its writes to written, whose record commands select log records and stream
 * them as 20-byte packets. Public fields are read as each packet is built, so a test changes what
 * the sensor sends by setting them.
 */
public class BleSensor {

    static final UUID CLIENT_CONFIG = uuid("2902");
    static final UUID HEART_RATE = uuid("2a37");
    static final UUID BATTERY = uuid("2a19");
    static final UUID WAVEFORM = vendor("2aa1");
    static final UUID WAVEFORM_SETUP = vendor("2aa3");
    static final UUID SIGNAL_QUALITY = vendor("2aa6");
    static final UUID SENSOR_TIME = vendor("5aa0");
    static final UUID RECORD = vendor("5aa1");
    static final UUID EXERCISE = vendor("5aa2");
    static final UUID PPG_I_N = vendor("3aa1");
    static final UUID PPG_T = vendor("3aa2");
    static final UUID PPG_PD = vendor("3ab0");

    /** Advertised value types, as BleScanner reads them from the status record. */
    public static final int ADV_SQ = 48, ADV_HR = 49, ADV_STEP = 50, ADV_SPO2 = 53, ADV_TEMPERATURE = 54,
            ADV_PTT = 55, ADV_EXERCISE_TIME = 80;

    private static final List<BleSensor> IN_RANGE = new CopyOnWriteArrayList<>();
    private static ScheduledExecutorService air;
    private static long ticks;

    public final String name;
    public final String address;
    public volatile int heartRate = 72;
    public volatile int[] rrIntervals = {};
    public volatile int battery = 90;
    public volatile int rssi = -60;
    public volatile int signalQuality = 95;
    /** Raw waveform samples (12 bits, signed), sent in turn. */
    public volatile int[] waveform = {0, 200, 800, 200, 0, -100, 0, 0};
    /** Set, the next waveform packet is lost on the air. */
    public volatile boolean loseWaveformPacket;
    /** Set, the sensor's scan results carry no scan record. */
    public volatile boolean noScanRecord;
    /** Set, the sensor answers descriptor reads with no value. */
    public volatile boolean emptyDescriptorReads;
    public String manufacturer = "Stand-in", model = "HRM-1", serial = "0001", hardware = "1.0", firmware = "1.0";
    public int ppgI = 20, ppgN = 4;
    public int[] ppgT = {10, 20, 30, 40};
    public float[] ppgPd = {1.0f, 2.0f, 3.0f, 4.0f};
    public volatile float exerciseG = 2.5f;
    public volatile int exerciseT = 7, hrvTime = 30;
    public volatile boolean exerciseMode;
    /** The record-log flags and sensor type of the advertised status record. */
    public int recordFlags = 0x04, sensorType = 0;
    /** Values advertised two at a time, by advertised type. */
    public final Map<Integer, Number> advertised = new LinkedHashMap<>();
    /** HRV values of a sensor whose name holds "HRV". */
    public double hf, lf, rmssd, sdnn;
    public int pnn50, nn50, delayTime;
    /** Band powers of a sensor whose name holds "EEG". */
    public int gamma, beta, alpha, theta, delta;

    /** The record log, oldest record first. */
    public final List<Record> log = new CopyOnWriteArrayList<>();

    private final List<Link> links = new CopyOnWriteArrayList<>();
    private List<Record> selected = new ArrayList<>();
    private int selectedType, cursor;
    private boolean streamed;
    private int advertisedPair;
    private int waveformCounter, waveformIndex;
    private boolean reportHrvTime;

    public BleSensor(String name, String address) {
        this.name = name;
        this.address = address;
    }

    /** Brings the sensor into range: it advertises and accepts connections. */
    public BleSensor inRange() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this::accept);
        IN_RANGE.add(this);
        synchronized (BleSensor.class) {
            if (air == null) {
                air = Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread t = new Thread(r, "stand-in sensors");
                    t.setDaemon(true);
                    return t;
                });
                air.scheduleAtFixedRate(BleSensor::tick, 100, 100, TimeUnit.MILLISECONDS);
            }
        }
        return this;
    }

    /** Takes every sensor out of range. */
    public static void allOutOfRange() {
        // Clearing the list stops advertising and all notifications, but links already open stay
        // open, and no disconnection is reported to the library, as a phone would report after
        // losing a real sensor.
        IN_RANGE.clear();
    }

    /** Whether the library holds a live connection to this sensor. */
    public boolean isConnected() {
        for (Link link : links) {
            if (link.open()) {
                return true;
            }
        }
        return false;
    }

    private static void tick() {
        try {
            ticks++;
            for (BleSensor sensor : IN_RANGE) {
                if (ticks % 5 == 0) {
                    sensor.advertise();
                }
                for (Link link : sensor.links) {
                    if (!link.open()) {
                        continue;
                    }
                    if (ticks % 10 == 0) {
                        link.notify(HEART_RATE, sensor.heartRatePacket());
                        link.notify(SIGNAL_QUALITY, new byte[]{(byte) sensor.signalQuality});
                    }
                    link.notify(WAVEFORM, sensor.waveformPacket());
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            return;
        }
        ShadowBluetoothLeScanner shadow = Shadow.extract(scanner);
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address),
                noScanRecord ? null : ScanRecord.parseFromBytes(advertising()), rssi, System.nanoTime());
        List<ScanCallback> callbacks;
        try {
            callbacks = new ArrayList<>(shadow.getScanCallbacks());
        } catch (RuntimeException e) {
            return; // the scan list changed meanwhile; the next advertisement gets through
        }
        for (ScanCallback callback : callbacks) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Flags, the name, the status record and, for HRV and EEG sensors, their values. */
    byte[] advertising() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        section(out, 0x01, new byte[]{0x06});
        section(out, 0x09, name.getBytes(StandardCharsets.UTF_8));
        byte[] status = new byte[16];
        List<Integer> types = new ArrayList<>(advertised.keySet());
        if (!types.isEmpty()) {
            int first = (advertisedPair * 2) % types.size();
            putTyped(status, 4, types.get(first));
            if (types.size() > 1) {
                putTyped(status, 0, types.get((first + 1) % types.size()));
            }
            advertisedPair = (advertisedPair + 1) % Math.max(1, (types.size() + 1) / 2);
        }
        status[8] = (byte) battery;
        status[9] = (byte) sensorType;
        status[10] = (byte) recordFlags;
        byte[] marker = {28, 65, 12, (byte) 218, (byte) 234};
        System.arraycopy(marker, 0, status, 11, marker.length);
        section(out, 0x07, status);
        if (name.contains("HRV")) {
            byte[] hrv = new byte[16];
            putLittleEndian(hrv, 0, 3, Math.round(hf * 100));
            putLittleEndian(hrv, 3, 3, Math.round(lf * 100));
            hrv[6] = (byte) pnn50;
            putLittleEndian(hrv, 7, 2, nn50);
            putLittleEndian(hrv, 9, 3, Math.round(rmssd * 100));
            putLittleEndian(hrv, 12, 3, Math.round(sdnn * 100));
            hrv[15] = (byte) delayTime;
            section(out, 0x07, hrv);
        } else if (name.contains("EEG")) {
            byte[] eeg = new byte[16];
            putLittleEndian(eeg, 0, 3, gamma);
            putLittleEndian(eeg, 3, 3, beta);
            putLittleEndian(eeg, 6, 3, alpha);
            putLittleEndian(eeg, 9, 3, theta);
            putLittleEndian(eeg, 12, 3, delta);
            section(out, 0x07, eeg);
        }
        return out.toByteArray();
    }

    /** Three value bytes, then the type byte; temperature travels in hundredths. */
    private void putTyped(byte[] status, int at, int type) {
        Number value = advertised.get(type);
        long raw = type == ADV_TEMPERATURE ? Math.round(value.doubleValue() * 100) : value.longValue();
        if (type == ADV_EXERCISE_TIME) {
            raw |= 1 << 16; // seconds, counted in units of one second
        }
        putLittleEndian(status, at, 3, raw);
        status[at + 3] = (byte) type;
    }

    private static void section(ByteArrayOutputStream out, int type, byte[] data) {
        out.write(data.length + 1);
        out.write(type);
        out.write(data, 0, data.length);
    }

    static void putLittleEndian(byte[] to, int at, int length, long value) {
        for (int i = 0; i < length; i++) {
            to[at + i] = (byte) (value >> (8 * i));
        }
    }

    /** Flags, an 8-bit heart rate and the RR intervals, little-endian. */
    byte[] heartRatePacket() {
        int[] rr = rrIntervals;
        byte[] packet = new byte[2 + rr.length * 2];
        packet[0] = (byte) (rr.length > 0 ? 0x10 : 0x00);
        packet[1] = (byte) heartRate;
        for (int i = 0; i < rr.length; i++) {
            putLittleEndian(packet, 2 + i * 2, 2, rr[i]);
        }
        return packet;
    }

    /** Rate 125 Hz and gain 1, a packet counter, then twelve 12-bit samples, most significant bit first. */
    byte[] waveformPacket() {
        if (loseWaveformPacket) {
            loseWaveformPacket = false;
            waveformCounter = (waveformCounter + 1) % 16;
        }
        byte[] packet = new byte[20];
        packet[0] = 0x10;
        packet[1] = (byte) (waveformCounter << 4);
        waveformCounter = (waveformCounter + 1) % 16;
        int[] samples = waveform;
        for (int i = 0; i < 12; i++) {
            int sample = samples[waveformIndex++ % samples.length] & 0xfff;
            for (int bit = 0; bit < 12; bit++) {
                if ((sample & (1 << (11 - bit))) != 0) {
                    int at = i * 12 + bit;
                    packet[2 + at / 8] |= (byte) (0x80 >> (at % 8));
                }
            }
        }
        return packet;
    }

    /** The answer to a read of a characteristic. */
    byte[] read(UUID uuid) {
        if (uuid.equals(BATTERY)) {
            return new byte[]{(byte) battery};
        } else if (uuid.equals(uuid("2a29"))) {
            return manufacturer.getBytes(StandardCharsets.UTF_8);
        } else if (uuid.equals(uuid("2a24"))) {
            return model.getBytes(StandardCharsets.UTF_8);
        } else if (uuid.equals(uuid("2a25"))) {
            return serial.getBytes(StandardCharsets.UTF_8);
        } else if (uuid.equals(uuid("2a27"))) {
            return hardware.getBytes(StandardCharsets.UTF_8);
        } else if (uuid.equals(uuid("2a26"))) {
            return firmware.getBytes(StandardCharsets.UTF_8);
        } else if (uuid.equals(WAVEFORM_SETUP)) {
            return new byte[]{0x10, (byte) (0x40 | (exerciseMode ? 1 : 0))};
        } else if (uuid.equals(EXERCISE)) {
            // The sensor reports its two exercise settings in turn.
            reportHrvTime = !reportHrvTime;
            return ascii(reportHrvTime ? String.format(Locale.US, "*HRV_T=%03d#", hrvTime)
                    : String.format(Locale.US, "*ED_G=%03d#*ED_T=%03d#", Math.round(exerciseG * 10), exerciseT));
        } else if (uuid.equals(PPG_I_N)) {
            return ascii("*I=" + ppgI + ",N=" + ppgN + "#");
        } else if (uuid.equals(PPG_T)) {
            return ascii("*T=" + ppgT[0] + "," + ppgT[1] + "," + ppgT[2] + "," + ppgT[3] + "#");
        } else if (uuid.equals(PPG_PD)) {
            return ascii(ppgPd[0] + "," + ppgPd[1] + "," + ppgPd[2] + "," + ppgPd[3] + "#");
        } else if (uuid.equals(RECORD)) {
            return recordInformation();
        } else if (uuid.equals(SENSOR_TIME)) {
            byte[] time = new byte[4];
            putLittleEndian(time, 0, 4, System.currentTimeMillis() / 1000 - 946684800L);
            return time;
        }
        // Any other characteristic, including the notify-only ones, reads as a single zero byte
        // with the status the shadow passed in, rather than with an error.
        return new byte[]{0};
    }

    private static final String[] READ_COMMANDS = {"*hr_read#", "*hrv_read#", "*nw_read#", "*anw_read#",
            "*ei_read#", "*step_read#", "*eeg_read#", "*temp_read#", "*gw_read#"};
    private static final int[] READ_TYPES = {0, 64, 3, 5, 16, 17, 65, 81, 15};
    private static final int DELETE = 15;

    /**
     * The answer to a read of the record characteristic: the number of the selected record
     * (counting down to 1, or 0 when none is left), its type and its length, summing to zero.
     */
    private byte[] recordInformation() {
        byte[] answer = new byte[9];
        int number = selectedType == DELETE ? (log.isEmpty() ? 0 : 1) : selected.size() - cursor;
        putLittleEndian(answer, 1, 2, Math.max(0, number));
        answer[3] = (byte) selectedType;
        if (selectedType != DELETE && number > 0) {
            putLittleEndian(answer, 4, 4, selected.get(cursor).length());
        }
        for (int i = 0; i < 8; i++) {
            answer[8] -= answer[i];
        }
        return answer;
    }

    private void recordCommand(Link link, String command) {
        for (int i = 0; i < READ_COMMANDS.length; i++) {
            if (command.equals(READ_COMMANDS[i])) {
                selectedType = READ_TYPES[i];
                selected = new ArrayList<>();
                for (Record record : log) {
                    if (record.type == selectedType) {
                        selected.add(0, record); // newest first
                    }
                }
                cursor = 0;
                streamed = false;
            }
        }
        if (command.equals("*next#")) {
            cursor++;
            streamed = false;
        } else if (command.equals("*fin#") && selectedType == DELETE) {
            log.clear();
        } else if (command.equals("*pack_N=6#") && !streamed) {
            streamed = true;
            final List<byte[]> packets;
            if (selectedType == DELETE) {
                packets = new ArrayList<>();
                packets.add(new byte[20]);
            } else if (cursor < selected.size()) {
                packets = selected.get(cursor).packets();
            } else {
                return;
            }
            packets.add(ascii("*end#"));
            air.execute(() -> {
                for (byte[] packet : packets) {
                    link.notify(RECORD, packet);
                }
            });
        }
    }

    private static final Pattern EXERCISE_G_T = Pattern.compile("\\*ED_G=(\\d+)#\\*ED_T=(\\d+)#");
    private static final Pattern HRV_TIME = Pattern.compile("\\*HRV_T=(\\d+)#");

    /** Takes a command the library wrote. */
    void written(Link link, UUID uuid, String command) {
        if (uuid.equals(WAVEFORM_SETUP)) {
            if (command.equals("*WM_EXE#")) {
                exerciseMode = true;
            } else if (command.equals("*WM_NOR#")) {
                exerciseMode = false;
            }
        } else if (uuid.equals(RECORD)) {
            recordCommand(link, command);
        } else if (uuid.equals(EXERCISE)) {
            Matcher gt = EXERCISE_G_T.matcher(command);
            Matcher hrv = HRV_TIME.matcher(command);
            if (gt.matches()) {
                exerciseG = Integer.parseInt(gt.group(1)) / 10f;
                exerciseT = Integer.parseInt(gt.group(2));
                reportHrvTime = true; // the next read answers with G and T
            } else if (hrv.matches()) {
                hrvTime = Integer.parseInt(hrv.group(1));
                reportHrvTime = false; // the next read answers with the HRV time
            }
        }
    }

    /** One record of the log, in the byte layout the library reads. */
    public static class Record {
        final int type;
        final byte[] header;
        final byte[] data;

        private Record(int type, long startTime, int bytesEach, int headerValue, byte[] data, int headerLength) {
            this.type = type;
            this.data = data;
            header = new byte[headerLength];
            header[0] = (byte) type;
            header[1] = (byte) (bytesEach > 2 ? bytesEach : bytesEach * 8);
            putLittleEndian(header, 2, 3, length(type, data));
            putLittleEndian(header, 5, 2, headerValue);
            putLittleEndian(header, 7, 4, startTime / 1000 - 946684800L);
        }

        private static int length(int type, byte[] data) {
            return (type == 16 ? 15 : 11) + data.length;
        }

        int length() {
            return length(type, data);
        }

        private static byte[] encode(int bytesEach, boolean newestFirst, int... values) {
            byte[] data = new byte[values.length * bytesEach];
            for (int i = 0; i < values.length; i++) {
                putLittleEndian(data, (newestFirst ? values.length - 1 - i : i) * bytesEach, bytesEach, values[i]);
            }
            return data;
        }

        /** Heart rate, one value a second; the sensor sends the newest first. */
        public static Record heartRate(long startTime, int... bpm) {
            return heartRateEvery(1, startTime, bpm);
        }

        /** Heart rate, one value each interval of seconds, newest first. */
        public static Record heartRateEvery(int interval, long startTime, int... bpm) {
            return new Record(0, startTime, 1, interval, encode(1, true, bpm), 11);
        }

        /** Temperatures in hundredths of a degree, one each interval, newest first. */
        public static Record temperature(long startTime, int interval, int... hundredths) {
            return new Record(81, startTime, 2, interval, encode(2, true, hundredths), 11);
        }

        /** Steps per interval, and their sum. */
        public static Record steps(long startTime, int interval, int... steps) {
            Record record = new Record(17, startTime, 2, interval, encode(2, false, steps), 15);
            int sum = 0;
            for (int step : steps) {
                sum += step;
            }
            putLittleEndian(record.header, 11, 4, sum);
            return record;
        }

        /** Exercise-detection values with G (in tenths) and T; the last value is the counter. */
        public static Record exercise(long startTime, int gTenths, int t, int... values) {
            Record record = new Record(16, startTime, 2, gTenths | t << 8, encode(2, false, values), 15);
            putLittleEndian(record.header, 11, 4, startTime / 1000 - 946684800L + values.length);
            return record;
        }

        /** Waveform (type 3, or 5 in exercise) raw 16-bit samples at 125 Hz, gain 1. */
        public static Record waveform(int type, long startTime, int... samples) {
            return new Record(type, startTime, 2, 0x10, encode(2, false, samples), 11);
        }

        /**
         * HRV entries, each mean, max and min RRI, SDNN, RMSSD (hundredths), NN50, pNN50, LF and
         * HF (hundredths), one entry each interval.
         */
        public static Record hrv(long startTime, int interval, int... fields) {
            int[] sizes = {2, 2, 2, 3, 3, 2, 1, 3, 3};
            return new Record(64, startTime, 21, interval, entries(sizes, fields), 11);
        }

        /** EEG entries, each the powers of delta, theta, alpha low, mid, high, beta low, mid, high and gamma. */
        public static Record eeg(long startTime, int interval, int... fields) {
            int[] sizes = {2, 2, 2, 2, 2, 2, 2, 2, 2};
            return new Record(65, startTime, 18, interval, entries(sizes, fields), 11);
        }

        private static byte[] entries(int[] sizes, int[] fields) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < fields.length; i++) {
                byte[] field = new byte[sizes[i % sizes.length]];
                putLittleEndian(field, 0, field.length, fields[i]);
                out.write(field, 0, field.length);
            }
            return out.toByteArray();
        }

        /** The header packet, then packets of 19 bytes, each after its counter. */
        List<byte[]> packets() {
            byte[] stream = new byte[header.length + data.length];
            System.arraycopy(header, 0, stream, 0, header.length);
            System.arraycopy(data, 0, stream, header.length, data.length);
            List<byte[]> packets = new ArrayList<>();
            for (int at = 0, counter = 0; at < stream.length; at += 19, counter = (counter + 1) % 256) {
                byte[] packet = new byte[20];
                packet[0] = (byte) counter;
                System.arraycopy(stream, at, packet, 1, Math.min(19, stream.length - at));
                packets.add(packet);
            }
            return packets;
        }
    }

    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        Link link = new Link(gatt, shadow.getGattCallback());
        shadow.setGattCallback(link);
        for (BluetoothGattService service : link.services()) {
            shadow.addDiscoverableService(service);
        }
        links.add(link);
        // As a radio does, the sensor reports the connection a moment after it was asked for.
        air.schedule(() -> shadow.notifyConnection(address), 200, TimeUnit.MILLISECONDS);
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    static UUID vendor(String shortUuid) {
        return UUID.fromString("197a" + shortUuid + "-13ce-11e5-a56d-0002a5d5c51b");
    }

    /** One GATT connection: the sensor's side of it, between the shadow and the library's callback. */
    class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback library;
        final List<BluetoothGattCharacteristic> characteristics = new ArrayList<>();

        Link(BluetoothGatt gatt, BluetoothGattCallback library) {
            this.gatt = gatt;
            this.library = library;
        }

        List<BluetoothGattService> services() {
            int read = BluetoothGattCharacteristic.PROPERTY_READ;
            int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
            int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
            List<BluetoothGattService> services = new ArrayList<>();
            services.add(service(uuid("180d"), new UUID[]{HEART_RATE}, new int[]{notify}));
            services.add(service(uuid("180f"), new UUID[]{BATTERY}, new int[]{read}));
            services.add(service(uuid("180a"),
                    new UUID[]{uuid("2a29"), uuid("2a24"), uuid("2a25"), uuid("2a27"), uuid("2a26")},
                    new int[]{read, read, read, read, read}));
            services.add(service(vendor("1820"),
                    new UUID[]{WAVEFORM, WAVEFORM_SETUP, SIGNAL_QUALITY, SENSOR_TIME, RECORD, EXERCISE, PPG_I_N, PPG_T, PPG_PD},
                    new int[]{notify, read | write, notify, read, read | write | notify, read | write, read, read, read}));
            return services;
        }

        private BluetoothGattService service(UUID uuid, UUID[] uuids, int[] properties) {
            BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (int i = 0; i < uuids.length; i++) {
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuids[i], properties[i],
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                characteristic.setValue(new byte[]{0});
                if ((properties[i] & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    BluetoothGattDescriptor config = new BluetoothGattDescriptor(CLIENT_CONFIG,
                            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
                    config.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    characteristic.addDescriptor(config);
                }
                service.addCharacteristic(characteristic);
                characteristics.add(characteristic);
            }
            return service;
        }

        boolean open() {
            ShadowBluetoothGatt shadow = Shadow.extract(gatt);
            return shadow.isConnected() && !shadow.isClosed();
        }

        /** Sends a notification when the library has turned them on for the characteristic. */
        void notify(UUID uuid, byte[] value) {
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                if (characteristic.getUuid().equals(uuid)) {
                    byte[] config = characteristic.getDescriptor(CLIENT_CONFIG).getValue();
                    if (config != null && config.length > 0 && config[0] == 1) {
                        characteristic.setValue(value);
                        library.onCharacteristicChanged(gatt, characteristic, value);
                    }
                }
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            library.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            library.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            // The value the shadow hands in is ignored. The characteristic is overwritten with
            // what read computes from the sensor's fields at that moment, and the library gets
            // that.
            characteristic.setValue(read(characteristic.getUuid()));
            library.onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String command = new String(characteristic.getValue(), StandardCharsets.US_ASCII);
            // The library hears that the write succeeded before the sensor has acted on the
            // command. So a read made from inside the library's write callback may still see the
            // state from before the command.
            library.onCharacteristicWrite(gatt, characteristic, status);
            written(this, characteristic.getUuid(), command);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
            if (emptyDescriptorReads) {
                value = new byte[0];
                descriptor.setValue(value);
            }
            library.onDescriptorRead(gatt, descriptor, status, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            library.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // The rssi the shadow passes is ignored. The library always gets this sensor's rssi
            // field, the same value its scan results carry.
            library.onReadRemoteRssi(gatt, BleSensor.this.rssi, status);
        }
    }
}
