/*
 * Tests pairing a wristband, using TestBand as a Bluetooth shadow that advertises a given device
 * and records every value written to each characteristic. A test presses sync on the home sport
 * tab, lets the band be seen, waits for the toast saying the code is shown, then types four digits
 * into the binding screen, one per box. The bound device is read back from AppConfig. The
 * MainActivity controller is kept in main so that a second sync in the same test reuses it, and it
 * is torn down after every test.
 */
package com.belsatec.weight.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belsatec.weight.AppConfig;
import com.belsatec.weight.AppTestRunner;
import com.belsatec.weight.R;
import com.belsatec.weight.TestBand;
import com.belsatec.weight.TestSupport;
import com.belsatec.weight.ui.main.MainActivity;


import me.wellevex.shadow.Constants;
import me.wellevex.shadow.Shadow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Band binding (spec/jobs.md M1, M2, M3): pairing with the code the band shows, the bound band in settings, unbinding. */
@RunWith(AppTestRunner.class)
@Config(shadows = TestBand.class)
public class BandBindingJobsTest {

    /**
     * Built by the first sync, or directly by a test. It stays null in tests that never reach
     * home, and close allows for that.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void newBand() {
        // TestBand keeps its devices and recorded writes in static state, so every test starts
        // from a clean band.
        TestBand.reset();
    }

    @After
    public void close() {
        if (main != null) {
            // Runs the lifecycle down to destroy so the home screen does not outlive its test.
            main.pause().stop().destroy();
        }
    }

    /** Home on the sport tab, sync pressed and the band seen, until the band shows its code and the binding screen opens. */
    private BindingActivity syncUntilCodeShown(BluetoothDevice band) {
        // Only the first call builds home and switches to the sport tab. Later calls reuse it, so
        // a test can pair a second band after unbinding.
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
            main.get().findViewById(R.id.tab_sport).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        main.get().findViewById(R.id.btn_sync).performClick();
        // The band is advertised after sync is pressed, so the scan it answers is already running.
        TestBand.advertise(band);
        TestSupport.waitFor("pairing code shown", () -> "配对码已显示".equals(TestSupport.lastToast()));
        return (BindingActivity) TestSupport.startNext();
    }

    private static void type(BindingActivity binding, String code) {
        int[] boxes = {R.id.code_1, R.id.code_2, R.id.code_3, R.id.code_4};
        // Focus goes to the first box, then one character of code goes into each box. The code
        // needs at least four characters, or substring throws.
        binding.findViewById(R.id.code_1).requestFocus();
        for (int i = 0; i < 4; i++) {
            ((EditText) binding.findViewById(boxes[i])).setText(code.substring(i, i + 1));
        }
        binding.findViewById(R.id.sure).performClick();
    }

    @Test
    public void pairingWithTheCodeShownOnTheBand() {
        TestSupport.signedInUser("pairing");
        BluetoothDevice band = TestBand.band("C0:FF:EE:00:00:02", "Shado-2580");
        BindingActivity binding = syncUntilCodeShown(band);
        // the code (name chars 6..9) is written to the pairing characteristic, then the band is told to show it
        assertEquals("[32353830, 01]", TestBand.written(Constants.BAND_CHARACTERISTIC_PAIR).toString());

        // A wrong code shows the error dialog and leaves no band stored.
        type(binding, "2581");
        assertEquals(binding.getString(R.string.msg_bind_code_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(AppConfig.getShadowDevice());

        // The right code shows the success toast and stores this band's address.
        type(binding, "2580");
        assertEquals(binding.getString(R.string.msg_bind_code_success), TestSupport.lastToast());
        assertEquals("C0:FF:EE:00:00:02", AppConfig.getShadowDevice().getAddress());
        shadowOf(Looper.getMainLooper()).idle();
        // M3: the code display is switched off and the personal data is written to the band, once
        assertEquals("[32353830, 01, 00]", TestBand.written(Constants.BAND_CHARACTERISTIC_PAIR).toString());
        // The assertion above already shows a third pairing write added after the two made while
        // the code was shown.
        assertEquals(1, TestBand.written(Constants.BAND_CHARACTERISTIC_USER).size());
        assertTrue(AppConfig.getConfigurationSynchronized());
    }

    @Test
    public void leavingTheBindingScreenDisconnects() {
        TestSupport.signedInUser("no pairing");
        BindingActivity binding = syncUntilCodeShown(TestBand.band("C0:FF:EE:00:00:03", "Shado-1357"));
        // Backing out of the binding screen before any code is typed.
        binding.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AppConfig.getShadowDevice());
        assertTrue(ShadowToast.showedToast("绑定手环失败，断开连接"));
        assertTrue(ShadowToast.showedToast("手环连接已断开"));
        // Leaving also adds a final pairing write after the two made when the code was shown,
        // while no user data is written and the configuration stays unsynchronized.
        assertEquals("[31333537, 01, 00]", TestBand.written(Constants.BAND_CHARACTERISTIC_PAIR).toString());
        assertEquals(0, TestBand.written(Constants.BAND_CHARACTERISTIC_USER).size());
        assertFalse(AppConfig.getConfigurationSynchronized());
    }

    @Test
    public void boundBandInSettingsAndUnbinding() {
        TestSupport.signedInUser("unbind");
        BluetoothDevice bound = TestBand.band("C0:FF:EE:00:00:04", "Shado-4444");
        // A band already stored in AppConfig before home starts makes the sport tab open in bound
        // mode.
        AppConfig.setShadowDevice(new Shadow.Device(bound));
        main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        main.get().findViewById(R.id.tab_sport).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        main.get().findViewById(R.id.btn_setting).performClick();
        SettingActivity settings = (SettingActivity) TestSupport.startNext();
        ListView items = (ListView) settings.findViewById(R.id.listview);
        // Settings rows carry their title string id as item id, so the bind row is found by that
        // id, not by position.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItemId(i) == R.string.setting_bind) {
                items.performItemClick(null, i, items.getAdapter().getItemId(i));
            }
        }
        BindedDeviceActivity devices = (BindedDeviceActivity) TestSupport.startNext();
        ListView list = (ListView) devices.findViewById(R.id.listview);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Shado-4444", ((TextView) row.findViewById(R.id.tv_bind_center_listitem_device)).getText().toString());
        // Unbinding clears the stored band and empties the device list at once.
        row.findViewById(R.id.btn_bind_center_listitem_unbind).performClick();
        assertNull(AppConfig.getShadowDevice());
        assertEquals(0, list.getAdapter().getCount());

        // the sport tab is back in new-pairing mode: another band is taken and asked to show its code
        syncUntilCodeShown(TestBand.band("C0:FF:EE:00:00:05", "Shado-5555"));
        // A fresh band's list again shows only the two writes made when its code is shown, because
        // TestBand's records for this band start empty.
        assertEquals("[35353535, 01]", TestBand.written(Constants.BAND_CHARACTERISTIC_PAIR).toString());
    }
}
