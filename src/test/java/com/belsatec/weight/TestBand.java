/*
 * Replaces Robolectric's BluetoothGatt shadow so a test can act as the band. band() prepares the
 * adapter and a device whose GATT connection gets the band's services. advertise() feeds that
 * device to running scans, reply() queues what reads will return, and written() shows what the app
 * wrote. Replies and writes live in static state that every shadow instance shares, so a test
 * calls reset() first. Every answer and the disconnect are posted to the main looper, so a test
 * must idle the looper before the app sees them.
 */
package com.belsatec.weight;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import me.wellevex.shadow.Constants;
import me.wellevex.shadow.ShadowUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Test stand-in for the pedometer band, the BLE peer of me.wellevex.shadow.Shadow (use with
 * {@code @Config(shadows = TestBand.class)}): it advertises, accepts the GATT link with the band's
 * services, answers each read with the next bytes a test queued for that characteristic and each write
 * with success (later, on the main looper, as a band does) and logs every write as "UUID:HEX".
 */
@Implements(BluetoothGatt.class)
public class TestBand extends ShadowBluetoothGatt {

    /** An advertisement whose manufacturer data (swapped pairwise) reads "FF00": the band's mark. */
    public static final byte[] BAND_AD = {2, 1, 6, 3, (byte) 0xFF, 0, (byte) 0xFF, 0, 0};

    /**
     * The BluetoothGatt this shadow stands for, handed back to the app's callback on a failed
     * read.
     */
    @RealObject
    private BluetoothGatt gatt;

    /**
     * Per characteristic, the values still to be returned by reads, oldest first, shared by all
     * links.
     */
    private static final Map<UUID, Deque<byte[]>> replies = new HashMap<>();
    /**
     * Every write as "UUID:HEX", in order, across all characteristics.
     */
    private static final List<String> writes = new ArrayList<>();

    /** Forgets the replies and writes of an earlier test (statics outlive a test). */
    public static void reset() {
        replies.clear();
        writes.clear();
    }

    /** Bluetooth on and BLE present; a band with this address and name (name chars 6..9 and the part after "-" are its code). */
    public static BluetoothDevice band(String address, String name) {
        // Turns BLE on for the whole app, not only for this device.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Runs when the app connects to this device. The services are added to that link's shadow,
        // so service discovery finds them.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService main = new BluetoothGattService(Constants.BAND_SERVICE_MAIN, 0);
            for (UUID uuid : new UUID[] {Constants.BAND_CHARACTERISTIC_DAILY, Constants.BAND_CHARACTERISTIC_SPORT,
                    Constants.BAND_CHARACTERISTIC_DATE, Constants.BAND_CHARACTERISTIC_USER, Constants.BAND_CHARACTERISTIC_PAIR}) {
                // Five readable and writable characteristics under the main service; the battery
                // characteristic is read-only.
                main.addCharacteristic(new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ
                        | BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
            }
            BluetoothGattService battery = new BluetoothGattService(Constants.BAND_SERVICE_BATTERY, 0);
            battery.addCharacteristic(new BluetoothGattCharacteristic(Constants.BAND_CHARACTERISTIC_BATTERY,
                    BluetoothGattCharacteristic.PROPERTY_READ, 0));
            TestBand band = Shadow.extract(gatt);
            band.addDiscoverableService(main);
            band.addDiscoverableService(battery);
            // The connection is reported later on the main looper, after connectGatt has returned.
            // The BluetoothManager is told the device is connected first, so state queries agree
            // with the callback.
            new Handler(Looper.getMainLooper()).post(() -> {
                shadowOf((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE))
                        .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
                band.notifyConnection(address);
            });
        });
        return device;
    }

    /** The band is seen by every LE scan running now. */
    public static void advertise(BluetoothDevice device) {
        // The callbacks are copied first, because a scan may stop itself inside onLeScan and
        // change the adapter's list while it is iterated. The signal strength is fixed at -60.
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            scan.onLeScan(device, -60, BAND_AD);
        }
    }

    /** Queues the values the band gives for the next reads of a characteristic (an empty value: the read fails). */
    public static void reply(UUID characteristic, byte[]... values) {
        // Values are appended to any already queued, so several calls build one sequence.
        Deque<byte[]> queue = replies.computeIfAbsent(characteristic, k -> new ArrayDeque<>());
        for (byte[] value : values) {
            queue.add(value);
        }
    }

    /** The writes to a characteristic, as hex, oldest first. */
    public static List<String> written(UUID characteristic) {
        // Each entry is "UUID:HEX". A UUID string is 36 characters, so substring(37) drops it and
        // the colon, leaving the hex.
        return writes.stream().filter(w -> w.startsWith(characteristic + ":")).map(w -> w.substring(37)).collect(Collectors.toList());
    }

    /** Little-endian bytes of the given widths (1, 2 or 4) and values, e.g. bytes(1, 7, 4, 1000). */
    public static byte[] bytes(int... widthValue) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < widthValue.length; i += 2) {
            for (int b = 0; b < widthValue[i]; b++) {
                // write keeps the low 8 bits, so shifting by 8 × b takes byte b, lowest first.
                // bytes(1, 7, 4, 1000) gives 07 E8 03 00 00, since 1000 is 0x03E8.
                out.write(widthValue[i + 1] >> (8 * b));
            }
        }
        return out.toByteArray();
    }

    /** The band answers a request later, on the main looper; a closed link gets no answers (as on a phone). */
    private void later(BluetoothGattCharacteristic characteristic, byte[] value, boolean read) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // A link closed before the post runs gets no callback.
            if (!isClosed()) {
                characteristic.setValue(value);
                // An empty queued value stands for a failed read: the characteristic is set to it
                // and GATT_FAILURE is reported.
                if (read && value.length == 0) {
                    getGattCallback().onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_FAILURE);
                } else if (read) {
                    readIncomingCharacteristic(characteristic);
                } else {
                    writeIncomingCharacteristic(characteristic);
                }
            }
        });
    }

    /** The link drops later, on the main looper, as a phone reports it; a link closed by then reports nothing. */
    @Override
    @Implementation
    protected void disconnect() {
        // Posting keeps disconnect asynchronous, so the app's code after disconnect() runs before
        // the state change arrives.
        new Handler(Looper.getMainLooper()).post(super::disconnect);
    }

    @Implementation
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        Deque<byte[]> queue = replies.get(characteristic.getUuid());
        // With nothing queued the read is refused at once, and no callback follows.
        if (queue == null || queue.isEmpty()) {
            return false;
        }
        later(characteristic, queue.poll(), true);
        return true;
    }

    @Override
    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // The write is logged before it is answered, so written() shows it even if the link closes
        // before the answer.
        writes.add(characteristic.getUuid() + ":" + ShadowUtils.bytesToString(characteristic.getValue()));
        // The write is answered with the value that was written.
        later(characteristic, characteristic.getValue(), false);
        return true;
    }
}
