/*
 * Drives the running app through TestApp. A sensor is chosen from the select page or from a saved
 * address, connected through advertise() and connectSensor(), and then checked on its view, in
 * preferences, in the window flags and in the bytes last written to its GATT. The last two tests
 * use GattManager directly through Device, to check that its shared request queue survives a
 * device disconnecting, a late reply and a refused read. Tests share singletons and the gatt
 * field, so setup order matters.
 */
package app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belnebex.android.tabletmeasure.R;
import com.belnebex.android.tabletmeasure.TestApp;
import com.belnebex.android.tabletmeasure.app.TabletMeasure;
import com.belnebex.android.tabletmeasure.views.SensorView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import app.data.Sensor;
import app.fragments.MonitorFragment2;
import app.fragments.SelectSensorFragment;
import app.fragments.SettingsFragment;

/**
 * Bluetooth sensors through the running app: Robolectric's Bluetooth shadows play the sensor, the
 * scan callback finds it and the GATT callback answers with services of the test's own making.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorConnectionTest {

	/**
	 * The address every test sensor uses; the connecting view's message must show it.
	 */
	private static final String ADDR = "00:11:22:33:44:55";
	/**
	 * Set by connectSensor from the service's first connection; service() and the notify helpers
	 * are valid only after that.
	 */
	private BluetoothGatt gatt;
	/** What ends the sensor's text values: a NUL, or nothing when a value fills its field. */
	private String nul = "\0";

	@Before
	public void resetSingletons() {
		// Both live as long as the sandbox, across tests.
		BluetoothScanner.instance.listeners.clear();
		// The current request is cleared as well, otherwise one left from an earlier test would
		// still count as current in this test.
		BluetoothScanner.instance.scanCount = 0;
		GattManager.instance.pendingRequests.clear();
		GattManager.instance.connections.clear();
		GattManager.instance.currentRequest = null;
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Puts a 16-bit id into the Bluetooth base UUID, e.g. "2902" becomes
	 * 00002902-0000-1000-8000-00805f9b34fb.
	 */
	private static UUID uuid(String id) {
		return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
	}

	/**
	 * Advances the main looper's clock by d, running posts that fall due in that time, then calls
	 * TestApp.idle.
	 */
	private static void idleFor(Duration d) {
		shadowOf(Looper.getMainLooper()).idleFor(d);
		TestApp.idle();
	}

	private static SensorView sensorView() {
		// Valid only while the monitor page is shown; index 0 is the first sensor slot.
		return ((MonitorFragment2)TestApp.page()).sensorViews[0];
	}

	/** The sensor advertising itself to whatever scan is running. */
	private static void advertise() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(ADDR);
		shadowOf(device).setName("DIGINIP 1");
		// Expects exactly one LE scan callback to be registered, and hands it the device with RSSI
		// -40 and an empty scan record.
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -40, new byte[0]);
		TestApp.idle();
	}

	/** One discoverable service; each characteristic "id=value" can be read, written and notified. */
	private void service(String id, String... characteristics) {
		BluetoothGattService s = new BluetoothGattService(uuid(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (String c : characteristics) {
			// The first four characters are the id and the text after the '=' is the value, so
			// "aa71=1.25" gives id aa71 and value "1.25", and "aaa2=" gives an empty value.
			BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid(c.substring(0, 4)),
					BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
							| BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
			// The standard client configuration descriptor, which enabling notifications writes
			// to.
			ch.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), 0));
			ch.setValue(c.substring(5));
			s.addCharacteristic(ch);
		}
		// Discoverable, so service discovery on this gatt returns it.
		shadowOf(gatt).addDiscoverableService(s);
	}

	/** The sensor found by the pending connect answers as a sensor of this software revision. */
	private void connectSensor(String revision, String unit) {
		advertise();
		// The connection the app opened for slot 0 when the sensor was chosen or restored.
		gatt = ((SensorGattHandler)TestApp.service.connections[0]).connection.gatt;
		// Each text value ends with nul. The test expects HW1 and SW2 as the hardware and software
		// versions, and revision decides the sensor type.
		service("180a", "2a27=HW1" + nul, "2a26=SW2" + nul, "2a28=" + revision + nul);
		service("aaa0", "aaa2=");
		// DIGINIP readings come from aa71, shown as "1.25". DIGIMATIC readings come from aad1,
		// with the unit in aad2, shown as "12.500".
		service("aa70", "aa71=1.25", "aa72=\0", "aa73=", "aa74=");
		service("aad0", "aad1=12.5", "aad2=" + unit + nul, "aad3=", "aad4=");
		// aab1 is the battery value, and aae8 below is the save button that notifySaveButton
		// presses.
		service("aab0", "aab1=2.7");
		service("aae0", "aae8=\0");
		// Status 0 is GATT_SUCCESS; the services above must already be discoverable when this is
		// reported.
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_CONNECTED);
		// 200 ms of looper time lets the queued reads and writes that follow the connect run
		// through.
		idleFor(Duration.ofMillis(200));
	}

	/** Monitor page, tap on the empty sensor view, the scanned sensor chosen from the select page. */
	private void selectSensor() {
		TestApp.startMain(false);
		// A tap on an empty sensor view opens the select page, whose scan advertise() then
		// answers.
		sensorView().performClick();
		SelectSensorFragment select = (SelectSensorFragment)TestApp.page();
		advertise();
		ListView list = select.getView().findViewById(R.id.fragment_select_sensor_list);
		// Exactly one row, for the one advertised device.
		assertEquals(1, list.getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		TestApp.idle();
	}

	private static boolean screenKeptOn() {
		return (TestApp.main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	@Test
	public void sensorChosenOnSelectPageConnectsShowsItsReadingAndDisconnectsOnLongPress() {
		// Keeping the top four bits of each channel gives 0xF0→15, 0x80→8 and 0x10→1, the bytes
		// the LED must receive.
		prefs().edit().putInt("sensor_color_0", Color.rgb(0x10, 0x80, 0xF0)).commit();
		selectSensor();

		SensorView view = sensorView();
		// Until the GATT connection reports in, the view waits in CONNECTING and shows the
		// address.
		assertEquals(SensorView.SensorViewState.CONNECTING, view.getState());
		assertTrue(view.messageText.getText().toString().contains(ADDR));

		connectSensor("DIGINIP", "mm");

		view = sensorView();
		assertEquals(SensorView.SensorViewState.CONNECTED, view.getState());
		assertEquals("1.25", view.valueText.getText().toString());
		assertEquals(View.VISIBLE, view.batteryLed.getVisibility());
		// Reached from the aab1 value "2.7".
		assertEquals(R.drawable.battery_075, shadowOf(view.batteryImage.getDrawable()).getCreatedFromResId());
		// The address is saved once connected, which is what the saved-address start-up test
		// relies on.
		assertEquals(ADDR, prefs().getString("sensor_address_0", null));
		assertTrue(screenKeptOn());
		NotificationManager notifications = (NotificationManager)TestApp.main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(notifications.getNotificationChannel(shadowOf(notifications).getAllNotifications().get(0).getChannelId()));
		// the stored colour reaches the LED on connect: blue, green, red, four bits each
		assertArrayEquals(new byte[] { 15, 8, 1 }, shadowOf(gatt).getLatestWrittenBytes());

		// A long press disconnects; every effect of the connection is then checked as undone.
		view.performLongClick();
		TestApp.idle();

		assertEquals(SensorView.SensorViewState.SELECT_DEVICE, sensorView().getState());
		assertEquals(Sensor.ConnectionState.DISCONNECTED, TestApp.service.sensors[0].state);
		assertNull(TestApp.service.connections[0]);
		assertTrue(shadowOf(gatt).isClosed());
		assertNull(prefs().getString("sensor_address_0", null));
		assertFalse(screenKeptOn());
	}

	@Test
	public void digimaticSetsTheUnitAndShowsItsValueAndBatteryLevel() {
		// The unit is preset to MIL so the change to MM can only come from the DIGIMATIC
		// connection.
		prefs().edit().putString("unit", "MIL").putString("sensor_battery_type_0", "ALKALINE").commit();
		selectSensor();

		connectSensor("DIGIMATIC", "mm");
		BluetoothGattCharacteristic battery = gatt.getService(uuid("aab0")).getCharacteristic(uuid("aab1"));
		battery.setValue("1.30");
		// Delivered as a notification, the way a sensor would report a new battery value.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, battery);
		TestApp.idle();

		assertEquals("MM", prefs().getString("unit", null));
		SensorView view = sensorView();
		assertEquals(SensorView.SensorViewState.CONNECTED, view.getState());
		assertEquals("12.500", view.valueText.getText().toString());
		// The bar graph is hidden for this sensor type.
		assertEquals(View.GONE, view.barGraph.getVisibility());
		// an alkaline cell at 1.30 V stands between its third and fourth thresholds
		assertEquals(R.drawable.battery_075, shadowOf(view.batteryImage.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void textValuesThatFillTheirFieldWithoutANulAreReadWhole() {
		// Every text value now fills its field with no terminator, so reading must stop at the
		// value's end.
		nul = "";
		prefs().edit().putString("unit", "MIL").commit();
		selectSensor();

		connectSensor("DIGIMATIC", "mm");

		assertEquals(SensorView.SensorViewState.CONNECTED, sensorView().getState());
		assertEquals("HW1", TestApp.service.sensors[0].sHwVersion);
		assertEquals("SW2", TestApp.service.sensors[0].sSwVersion);
		assertEquals("MM", prefs().getString("unit", null));
	}

	@Test
	public void savedAddressIsConnectedOnStartAndForgottenWhenNotFound() {
		prefs().edit().putString("sensor_address_0", ADDR).commit();
		// Start-up reconnects the saved address directly, with no tap on the view.
		TestApp.startMain(false);

		assertEquals(SensorView.SensorViewState.CONNECTING, sensorView().getState());
		assertEquals(ADDR, TestApp.service.sensors[0].address);

		// 15 s of looper time with no advertisement; the address must be dropped and the scan
		// stopped.
		idleFor(Duration.ofSeconds(15));

		assertEquals(SensorView.SensorViewState.SELECT_DEVICE, sensorView().getState());
		assertNull(TestApp.service.connections[0]);
		assertNull(prefs().getString("sensor_address_0", null));
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}

	/** Clicks the settings row of this preference key. */
	private static void clickPreference(SettingsFragment settings, String key) {
		ListView list = settings.getView().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Rows are matched by identity with the preference object for the key.
			if (adapter.getItem(i) == settings.findPreference(key)) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				TestApp.idle();
				return;
			}
		}
		// Reached only when no row holds that preference.
		throw new AssertionError("no row " + key);
	}

	/**
	 * Depth-first search for the first view whose background is a ColorDrawable of exactly this
	 * colour; null if none matches.
	 */
	private static View viewWithColor(View v, int color) {
		if (v.getBackground() instanceof ColorDrawable && ((ColorDrawable)v.getBackground()).getColor() == color) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
				View found = viewWithColor(((ViewGroup)v).getChildAt(i), color);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void settingsLedSwitchAndColourReachTheSensor() {
		selectSensor();
		connectSensor("DIGINIP", "mm");
		byte[] defaultColour = { 15, 9, 2 }; // sensor 0's default, 0xff2196f3
		// 0xF3, 0x96 and 0x21 keep their top four bits as 15, 9 and 2.
		assertArrayEquals(defaultColour, shadowOf(gatt).getLatestWrittenBytes());
		// Button 1 opens the settings page, as the cast below expects.
		TestApp.clickButton(1);
		SettingsFragment settings = (SettingsFragment)TestApp.page();

		clickPreference(settings, "sensor_led_off_0");
		// With the LED switched off, black is written.
		assertArrayEquals(new byte[] { 0, 0, 0 }, shadowOf(gatt).getLatestWrittenBytes());
		clickPreference(settings, "sensor_led_off_0");
		// Switching it back on restores the colour.
		assertArrayEquals(defaultColour, shadowOf(gatt).getLatestWrittenBytes());

		clickPreference(settings, "sensor_color_0");
		AlertDialog picker = (AlertDialog)ShadowDialog.getLatestDialog();
		// 0xFFFF8000 gives blue 0x00→0, green 0x80→8 and red 0xFF→15, the bytes expected after OK.
		viewWithColor(picker.getWindow().getDecorView(), 0xFFFF8000).performClick();
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		assertArrayEquals(new byte[] { 0, 8, 15 }, shadowOf(gatt).getLatestWrittenBytes());
	}

	private void notifySaveButton(int value) {
		BluetoothGattCharacteristic button = gatt.getService(uuid("aae0")).getCharacteristic(uuid("aae8"));
		// One byte, delivered as a notification, as the sensor's button would send it.
		button.setValue(new byte[] { (byte)value });
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, button);
		TestApp.idle();
	}

	private static long savedRows() {
		// Counts the rows of the SavedValue table.
		return DatabaseUtils.queryNumEntries(((TabletMeasure)RuntimeEnvironment.getApplication()).database.helper
				.getReadableDatabase(), "SavedValue");
	}

	@Test
	public void sensorSaveButtonSavesOneRowOnRelease() {
		selectSensor();
		connectSensor("DIGINIP", "mm");

		notifySaveButton(1);
		// A press alone saves nothing; the row is added on release.
		assertEquals(0, savedRows());
		notifySaveButton(0);
		assertEquals(1, savedRows());
		notifySaveButton(0);
		// A second release with no press in between adds no row.
		assertEquals(1, savedRows());
	}

	@Test
	public void selectPageLeavesAfterItsScanTimeout() {
		TestApp.startMain(false);
		sensorView().performClick();
		assertTrue(TestApp.page() instanceof SelectSensorFragment);

		// 60 s of looper time with no advertisement ends the scan and leaves the select page.
		idleFor(Duration.ofSeconds(60));

		assertEquals(2, TestApp.page().getPageId());
		// The scan counter and the adapter's callbacks must both be back to none.
		assertEquals(0, BluetoothScanner.instance.scanCount);
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}

	/** A device connected through the shared GATT queue, keeping the read replies it is given. */
	private static final class Device extends BluetoothGattCallback {
		/**
		 * Each characteristic that reached this device's read callback, in order.
		 */
		final List<BluetoothGattCharacteristic> reads = new ArrayList<>();
		/**
		 * Readable only, unlike the characteristic in the refused-read test.
		 */
		final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid("aab1"),
				BluetoothGattCharacteristic.PROPERTY_READ, 0);
		final GattManager.GattConnection connection;

		Device(String address) {
			// The characteristic is given a parent service before it is used.
			new BluetoothGattService(uuid("aab0"), BluetoothGattService.SERVICE_TYPE_PRIMARY).addCharacteristic(characteristic);
			characteristic.setValue("2.7");
			// The device connects through the shared GattManager, with this object as its
			// callback.
			connection = GattManager.instance.connect(RuntimeEnvironment.getApplication(),
					BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), this);
			// The connected state is reported through the manager's own callback, so the manager
			// handles it as it would for a real device.
			GattManager.instance.gattCallback.onConnectionStateChange(connection.gatt, 0, BluetoothProfile.STATE_CONNECTED);
			shadowOf(Looper.getMainLooper()).idle();
			// The device is marked ready before the test queues any request on it.
			connection.markReady();
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			reads.add(c);
		}
	}

	@Test
	public void oneDevicesDisconnectOrLateReplyLeavesAnotherDevicesRequestAlone() {
		Device a = new Device("00:11:22:33:44:0A");
		Device b = new Device("00:11:22:33:44:0B");
		// a answers only when the test says so
		shadowOf(a.connection.gatt).setGattCallback(new BluetoothGattCallback() {});
		// a's read is queued first and becomes current; b's read waits behind it.
		a.connection.readCharacteristic(a.characteristic);
		b.connection.readCharacteristic(b.characteristic);

		// b disconnects while its read is still waiting.
		GattManager.instance.gattCallback.onConnectionStateChange(b.connection.gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
		shadowOf(Looper.getMainLooper()).idle();
		// Neither the disconnect nor a's pending read may deliver a reply to b, and a's request
		// stays current.
		assertTrue(b.reads.isEmpty());
		assertSame(a.connection, GattManager.instance.currentRequest.connection);

		// a is closed with its reply already on the way; b's read starts and gets its own reply
		GattManager.instance.gattCallback.onCharacteristicRead(a.connection.gatt, a.characteristic, 0);
		a.connection.close();
		shadowOf(Looper.getMainLooper()).idle();
		// b's read then runs and gets exactly its own reply, while a's late reply reaches no one.
		assertEquals(Collections.singletonList(b.characteristic), b.reads);
		assertTrue(a.reads.isEmpty());
	}

	@Test
	public void aReadTheDeviceRefusesDoesNotStallTheQueue() {
		Device a = new Device("00:11:22:33:44:0A");
		// This characteristic has only PROPERTY_NOTIFY, so the device refuses the read.
		a.connection.readCharacteristic(new BluetoothGattCharacteristic(uuid("aae8"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
		a.connection.readCharacteristic(a.characteristic);
		shadowOf(Looper.getMainLooper()).idle();

		// The read after the refused one must still run and deliver its reply.
		assertEquals(Collections.singletonList(a.characteristic), a.reads);
	}
}
