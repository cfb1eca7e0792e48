/*
 * Drives the weighing path from the home screen through the Bluetooth services. TimeService is
 * started by hand from the intent MainActivity requested, and its alarm yields the
 * ScaneBluetoothService intent. Broadcasts of found devices then lead BluetoolUtil to link to the
 * scale over a shadowed socket. The test reads the user frame the app writes, feeds a weight frame
 * back, confirms the dialog and waits until the weight is stored and uploaded. BluetoolUtil keeps
 * the link and the last device in static fields, so dropLink clears them after each test.
 */
package com.belsatec.weight.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.belsatec.weight.AppConfig;
import com.belsatec.weight.AppData;
import com.belsatec.weight.AppTestRunner;
import com.belsatec.weight.R;
import com.belsatec.weight.TestSupport;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.Weight;
import com.dornenex.bluetoothauotpair.BluetoolUtil;
import com.dornenex.bluetoothauotpair.ScaneBluetoothService;
import com.dornenex.bluetoothauotpair.TimeService;

import java.io.InputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

/** B2 + N2 through the services: scan, link, user frame, weight frame, confirm, store, upload. */
@RunWith(AppTestRunner.class)
public class ScaleJobsTest {

    @After
    public void dropLink() {
        if (BluetoolUtil.mChatService != null)
            BluetoolUtil.mChatService.start();
        BluetoolUtil.mChatService = null;
        BluetoolUtil.lastDevice = null;
    }

    @Test
    public void stepOnTheScaleStoresAndUploadsTheWeight() throws Exception {
        TestSupport.signedInUser("秤");
        AppConfig.setDownloaded(new com.belsatec.weight.model.Date());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The weight tab starts TimeService and polls the scan service; the system starts them.
        Intent time = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TimeService.class.getName(), time.getComponent().getClassName());
        Robolectric.buildService(TimeService.class, time).create().startCommand(0, 1);
        AlarmManager alarms = main.getSystemService(AlarmManager.class);
        // The next scheduled alarm's PendingIntent holds the intent that starts
        // ScaneBluetoothService.
        Intent scan = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        ServiceController<ScaneBluetoothService> scanning = Robolectric.buildService(ScaneBluetoothService.class, scan)
                .create().startCommand(0, 1);
        // The poll starts it again during the scan: the cancelled scan's finished broadcast must not end the new one.
        scanning.startCommand(0, 2);
        main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(ScaneBluetoothService.discoverying);
        assertFalse(shadowOf(scanning.get()).isStoppedBySelf());

        // M5: only a device named exactly "Electronic Scale" is taken.
        BluetoothDevice other = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        // This name differs from the scale's only in case, and the device is still ignored.
        shadowOf(other).setName("Electronic scale");
        main.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(null, BluetoolUtil.lastDevice);
        BluetoothDevice scale = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(scale).setName("Electronic Scale");
        main.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, scale));
        // Polls until the chat service reports state 3.
        TestSupport.waitFor("link", () -> BluetoolUtil.mChatService.getState() == 3);
        // The socket is reached by reflection through mConnectedThread, and its output sink yields
        // every byte the app writes.
        BluetoothSocket socket = ReflectionHelpers.getField(
                ReflectionHelpers.getField(BluetoolUtil.mChatService, "mConnectedThread"), "mmSocket");
        InputStream sent = shadowOf(socket).getOutputStreamSink();

        // User frame: FE 00 0<sex> 00 <height> <age> 01 <xor of the six bytes>.
        int age = AppConfig.getCurrentUser().getAge();
        TestSupport.waitFor("user frame", () -> available(sent) >= 8);
        byte[] frame = new byte[8];
        assertEquals(8, sent.read(frame));
        // For an age of 34 (0x22) the expected frame is fe000100aa220188, since
        // 0x01^0xaa^0x22^0x01 = 0x88. The sex and height bytes come from the account that
        // signedInUser made.
        assertEquals(String.format("fe000100aa%02x01%02x", age, 0x01 ^ 0xaa ^ age ^ 0x01), hex(frame));

        // Weight frame 72.5 kg, fat 21.3 %, bone 2.9, muscle 50.1, vfat 8, water 55.0, 1650 kcal.
        shadowOf(socket).getInputStreamFeeder().write(bytes("cf000000" + "02d5" + "00d5" + "1d" + "01f5" + "08" + "0226" + "0672"));
        TestSupport.waitFor("confirm", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        TestSupport.waitFor("ack", () -> available(sent) >= 8);
        byte[] ack = new byte[8];
        sent.read(ack);
        // The app's answer to the weight frame is read only once the confirm dialog, not a
        // progress dialog, is showing.
        assertEquals("fd35000000000035", hex(ack));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.msg_hw_weight_one, 72.5f), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Polls until a weight row is marked as uploaded.
        TestSupport.waitFor("upload", () -> new Select().from(Weight.class).where("_uploaded=1").executeSingle() != null);
        Weight w = new Select().from(Weight.class).executeSingle();
        assertEquals(72.5f, w.getWeight(), 0.01f);
        assertEquals(21.3f, w.getBodyFat(), 0.01f);
        assertEquals(1650, w.getHot());
        // BMI is weight over height squared: 72.5 / (1.70 × 1.70) = 72.5 / 2.89 ≈ 25.09.
        assertEquals(72.5f / 2.89f, w.getBmi(), 0.01f);
        assertEquals(AppConfig.getCurrentUser().getUserId(), w.getUserId());
        // The server keeps the local row id as weightId.
        assertTrue(WeightSyncJobsTest.serverWeights().contains("\"weightId\":" + w.getId() + ","));
        assertEquals("72.5", ((TextView) main.findViewById(R.id.weight)).getText().toString());
        // nothing left to upload: the upload still answers
        assertTrue(TestSupport.<Result<?>>call(cb -> AppData.upload_weights(cb)).isSuccess());
    }

    /**
     * Turns IOException into AssertionError so the call fits inside waitFor's lambdas, which
     * cannot throw checked exceptions.
     */
    static int available(InputStream in) {
        try {
            return in.available();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b)
            s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
