/*
 * Hosts every page of the app in one content container and routes actions between the pages, the
 * bound sensor service and the campaign database. Pages are swapped by showFragment under the tag
 * "topmost", and getTopmostFragment reads that tag back, so many callbacks cast the current page
 * to the type they expect before using its fields. The bound service reports sensor state,
 * readings and battery data to this activity, which stores them on the service's Sensor objects
 * and passes them on to every registered listener. Results that must outlive a page, such as a
 * measurement or a memo id for a dataset entry, are kept in fields and written when
 * onBackStackChanged sees the dataset page return. Any preference write triggers
 * loadSensorPreferences, which refreshes battery and strap types and the unit label.
 */
package com.belnebex.android.tabletmeasure.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.belnebex.android.tabletmeasure.R;
import com.belnebex.android.tabletmeasure.app.TabletMeasure;
import com.belnebex.android.tabletmeasure.fragments.ButtonBar;
import com.belnebex.android.tabletmeasure.service.SensorService;

import app.ble.ConnectionListener;
import app.data.BatteryData;
import app.data.BatteryType;
import app.data.Campaign;
import app.data.CampaignDataset;
import app.data.CampaignData;
import app.data.CampaignDatabase;
import app.data.CampaignPoint;
import app.data.FormulaDialogs;
import app.data.LengthUnit;
import app.data.MeasurementRecord;
import app.data.Memo;
import app.data.Sensor;
import app.data.SensorReading;
import app.data.StrapType;
import app.data.UnitSettings;
import app.dialog.CampaignDataDetailsFragment;
import app.dialog.CampaignPointDetailsFragment;
import dialog.ConfirmDeleteCampaignsDialog;
import dialog.ConfirmDeleteMemosDialog;
import app.dialog.DateTimePickerDialog;
import app.dialog.ExportDataHistoryDialog;
import app.dialog.ExportDatasetDialog;
import app.dialog.ImageActionDialog;
import app.dialog.ImageSourceDialog;
import dialog.MemoTypeDialog;
import app.dialog.ResetDataHistoryDialog;
import app.dialog.SaveCampaignDatasetDialogFragment;
import app.dialog.SaveCampaignDialogFragment;
import app.dialog.SaveMemoDialogFragment;
import app.dialog.SelectPointActionDialogFragment;
import app.dialog.SensorTypeDialog;
import app.fragments.CampaignDatasetFragment;
import app.fragments.CampaignFragment;
import app.fragments.DataHistoryFragment;
import app.fragments.DataRecorderFragment;
import app.fragments.DatasetListFragment;
import app.fragments.FormulaChangeListener;
import app.fragments.FormulaFragment;
import app.fragments.MemoAudioFragment;
import app.fragments.MemoListFragment;
import app.fragments.MemoTextFragment;
import app.fragments.MonitorFragment;
import app.fragments.MonitorFragment2;
import app.fragments.MoreActionsFragment;
import app.fragments.Page;
import app.fragments.PdfImageTask;
import app.fragments.RegisterFragment;
import app.fragments.SelectSensorFragment;
import app.fragments.SettingsFragment;
import app.fragments.StatusFragment;
import prefs.PreferenceKeys;
import prefs.Prefs;
import app.tasks.CampaignImportTask;
import app.tasks.DatasetExportTask;
import app.tasks.PermissionActivity;
import app.tasks.SendCampaignTask;
import util.ExportUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * Acts as the single listener for the button bar, the back stack, the service connection and its
 * sensor events, shared preferences, and the callbacks of the pages and dialogs it shows. Dialogs
 * are created with Fragment.instantiate and shown on the platform fragment manager, and their
 * results come back through these interfaces rather than as return values.
 */
public class Main extends PermissionActivity
	implements ButtonBar.ButtonBarListener, FragmentManager.OnBackStackChangedListener,
		ServiceConnection, SensorService.SensorListener, SelectSensorFragment.SensorSelectListener,
		MonitorFragment2.SensorActionListener, MoreActionsFragment.MoreActionsListener,
		MemoListFragment.MemoSelectionListener, MemoTextFragment.TextMemoListener, MemoAudioFragment.MemoNameListener,
		DatasetListFragment.DatasetListener, CampaignFragment.CampaignListener, 
		CampaignDatasetFragment.CampaignDatasetListener,
		DataRecorderFragment.DateSelectionListener, RegisterFragment.RegisterListener, SettingsFragment.SensorSettingListener,
		FormulaFragment.SensorClickListener,
		SharedPreferences.OnSharedPreferenceChangeListener,
		ResetDataHistoryDialog.ResetListener, ExportDataHistoryDialog.ExportListener,
		ConfirmDeleteMemosDialog.ConfirmListener, ConfirmDeleteCampaignsDialog.ConfirmListener,
		ExportDatasetDialog.ExportListener,
		ImageActionDialog.ImageActionListener, ImageSourceDialog.ImageSourceListener,
		SaveCampaignDialogFragment.SaveCampaignListener, SensorTypeDialog.SensorTypeListener,
		SelectPointActionDialogFragment.PointActionListener, CampaignPointDetailsFragment.PointSaveListener,
		CampaignDataDetailsFragment.DetailsActionListener,
		SaveCampaignDatasetDialogFragment.SaveDatasetListener, MemoTypeDialog.MemoTypeListener,
		DateTimePickerDialog.OnDateTimeSetListener,
		SaveMemoDialogFragment.SaveMemoListener {
	/**
	 * True while the monitor display is held. The monitor hold button toggles it, showFragment
	 * clears it before any page change, and configureButtons reads it to mark the hold button as
	 * activated.
	 */
	public boolean holding;
	/**
	 * True between onResume and onPause. onValueChanged and onSensorInfo post their delayed work
	 * only while it is set.
	 */
	public boolean resumed;
	public ButtonBar buttonBar;
	/**
	 * The bound service, or null before onServiceConnected and after onServiceDisconnected.
	 * loadSensorPreferences and addSensorListener check it before touching sensors.
	 */
	public SensorService sensorService;
	public Intent sensorIntent;
	public TextView unitView;
	/**
	 * Id of a memo saved from a page that was opened for a dataset entry. onBackStackChanged
	 * stores it in the entry at selectedPosition once the dataset page is on top again, then
	 * clears it.
	 */
	public Integer pendingMemoId;
	/**
	 * Measurement taken for a dataset entry. It is held from saveMeasureForDataset until
	 * onBackStackChanged writes it into the entry at selectedPosition and clears it.
	 */
	public MeasurementRecord pendingMeasurement;
	/**
	 * Dataset entry that a pending measurement or memo belongs to. openMemo sets it, and so does
	 * saveMeasureForDataset, from the measure page's "i" argument.
	 */
	public int selectedPosition;
	public SharedPreferences preferences;
	/**
	 * Pages registered through addSensorListener. Each sensor event handled here is passed to each
	 * of them after the activity's own handling, and the list is emptied in onDestroy.
	 */
	public ArrayList<SensorService.SensorListener> listeners;
	/**
	 * Main-thread handler used for the delayed runnables posted from sensor callbacks.
	 */
	public Handler handler;
	
	/**
	 * Sets up preferences, the listener list and the sensor service, picks the root page, then
	 * starts the help PDF copy and the permission requests. The service is both started and bound:
	 * binding with flags 0 does not create the service, so startService has to come first.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		resumed = false;
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		listeners = new ArrayList<>();
		handler = new Handler();
		
		sensorIntent = new Intent(this, SensorService.class);
		startService(sensorIntent);
		bindService(sensorIntent, this, 0);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.activity_main);
		// The button bar is looked up only after setContentView has inflated the layout that holds
		// it.
		buttonBar = (ButtonBar)getFragmentManager().findFragmentById(R.id.activity_main_button_bar);
		unitView = findViewById(R.id.activity_main_unit);
		// Registered before the first showFragment so that later page changes reconfigure the
		// button bar; showFragment configures the root page directly.
		getFragmentManager().addOnBackStackChangedListener(this);
		
		// This runs before the service is bound, so at this point only the unit label is filled.
		// Battery and strap types are applied to the sensors again in onServiceConnected.
		loadSensorPreferences();

		Fragment mainFragment;
		// The flag is cleared straight away, so the registration form is the root page only on the
		// very first start. Later starts open the monitor page.
		if (preferences.getBoolean("first_run", true)) {
			preferences.edit()
				.putBoolean("first_run", false)
				.commit();
			mainFragment = new RegisterFragment();
		} else {
			mainFragment = new MonitorFragment2();
		}
		
		// Registration data that was saved but never acknowledged is sent again on each start
		// until a request succeeds. sendRegistrationData does nothing when no e-mail address is
		// stored.
		if (!preferences.getBoolean("register_sent", false)) {
			sendRegistrationData();
		}
		
		// From here on, any preference change reloads the sensor preferences and the unit label.
		preferences.registerOnSharedPreferenceChangeListener(this);
		showFragment(mainFragment, true);
		
		// copy the bundled help PDF to the cache so it can be shared with a viewer
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// The file is rewritten on every start because append is false. openHelp later
				// shares this same path through FileProvider.
				File file = new File(getExternalCacheDir(), "TabletMeasure.pdf");

				InputStream is = null;
				OutputStream os = null;
				
				try {
					is = getResources().openRawResource(R.raw.help);
					os = new FileOutputStream(file, false);
					byte[] tmp = new byte[4096];
					
					// Copies in chunks of up to 4096 bytes until read returns a count of 0 or
					// less. A 10000-byte resource, for example, may arrive as 4096, 4096 and 1808
					// bytes.
					for (;;) {
						int l = is.read(tmp);
						if (l <= 0) {
							break;
						} else {
							os.write(tmp, 0, l);
						}
					}
					os.flush();
					is.close();
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
					if (is != null) {
						try { is.close(); } catch (IOException e1) {}
					}
					if (os != null) {
						try { os.close(); } catch (IOException e1) {}
					}
				}
				return null;
			}
		}.execute((Void)null);
		
		final String[] permissions;
		final int[] messages;
		
		// Below API level S (31), storage permissions are requested. From S on, storage is dropped
		// and BLUETOOTH_CONNECT and BLUETOOTH_SCAN are added.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			permissions = new String[] {
					android.Manifest.permission.READ_EXTERNAL_STORAGE,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
					android.Manifest.permission.INTERNET,
					android.Manifest.permission.ACCESS_NETWORK_STATE,
					android.Manifest.permission.BLUETOOTH,
					android.Manifest.permission.BLUETOOTH_ADMIN,
					android.Manifest.permission.RECORD_AUDIO,
					android.Manifest.permission.ACCESS_COARSE_LOCATION,
					android.Manifest.permission.ACCESS_FINE_LOCATION
			};
			
			// Index-aligned with permissions, so entry i is the message for permission i and both
			// arrays hold nine entries. Related permissions share one message, such as the two
			// storage permissions or the two location permissions.
			messages = new int[] {
					R.string.pr_r1,
					R.string.pr_r1,
					R.string.pr_r3,
					R.string.pr_r4,
					R.string.pr_r5,
					R.string.pr_r5,
					R.string.pr_r7,
					R.string.pr_r10,
					R.string.pr_r10
			};
		} else {
			permissions = new String[] {
					android.Manifest.permission.INTERNET,
					android.Manifest.permission.ACCESS_NETWORK_STATE,
					android.Manifest.permission.BLUETOOTH,
					android.Manifest.permission.BLUETOOTH_ADMIN,
					android.Manifest.permission.RECORD_AUDIO,
					android.Manifest.permission.ACCESS_COARSE_LOCATION,
					android.Manifest.permission.ACCESS_FINE_LOCATION,
					android.Manifest.permission.BLUETOOTH_CONNECT,
					android.Manifest.permission.BLUETOOTH_SCAN
			};
			
			// Same alignment for the newer list; the two added Bluetooth permissions reuse the
			// Bluetooth message.
			messages = new int[] {
					R.string.pr_r3,
					R.string.pr_r4,
					R.string.pr_r5,
					R.string.pr_r5,
					R.string.pr_r7,
					R.string.pr_r10,
					R.string.pr_r10,
					R.string.pr_r5,
					R.string.pr_r5
			};
		}

		ensurePermissions(permissions, messages);
	}
	
	/**
	 * Undoes onCreate: it stops preference callbacks, drops the listeners and unbinds. The service
	 * is stopped only when a binding was made, since sensorService is set only in
	 * onServiceConnected.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		preferences.unregisterOnSharedPreferenceChangeListener(this);
		listeners.clear();
		unbindService(this);
		if (sensorService != null) {
			stopService(sensorIntent);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		resumed = false;
		if (sensorService != null) {
			for (Sensor sensor : sensorService.sensors) {
				Sensor.ConnectionState state = sensor.state;
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
		if (sensorService != null) {
			for (Sensor sensor : sensorService.sensors) {
				ConnectionListener cs = sensorService.connections[sensor.id];
			}
		}
		
		Intent intent = getIntent();
		// An ACTION_VIEW intent carries a campaign file to import. Its action is switched to
		// ACTION_MAIN so the same intent does not import again on the next resume.
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			intent.setAction(Intent.ACTION_MAIN);
			final Uri uri = intent.getData();
			new CampaignImportTask(this, uri).execute((Void)null);
		}
	}
	
	/**
	 * Only replaces the activity's intent. onResume runs after this and its import check then sees
	 * the new intent.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		setIntent(intent);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// service connection
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onServiceConnected(ComponentName className, IBinder binder) {
		// Takes the service from the local binder and makes this activity its listener. For each
		// sensor it then applies the stored battery and strap types, reconnects a remembered
		// device and replays the sensor's current state to the registered listeners.
		sensorService = ((SensorService.LocalBinder)binder).service;
		sensorService.listener = this;
		
		// load sensor settings
		for (Sensor sensor : sensorService.sensors) {
			int sensorId = sensor.id;
			String batteryKey = Prefs.key("sensor_battery_type_", sensorId);
			String strapKey = Prefs.key("sensor_strap_type_", sensorId);
			// Stored names are matched to enum constants by name. CR2032_LIHI and SENS27 are the
			// defaults when a sensor has no stored value.
			BatteryType batteryType = BatteryType.valueOf(preferences.getString(batteryKey, "CR2032_LIHI"));
			int strapType = StrapType.strapTypeFromName(preferences.getString(strapKey, "SENS27"));
			Sensor serviceSensor = sensorService.sensors[sensorId];
			serviceSensor.batteryType = batteryType;
			serviceSensor.strapType = strapType;
			
			// A saved address is connected again; it is removed when the user disconnects.
			String address = preferences.getString(PreferenceKeys.addressKey(sensorId), null);
			if (address != null && serviceSensor.state == Sensor.ConnectionState.DISCONNECTED) {
				sensorService.setSensorDevice(sensorId, address);
			}
			
			// Listeners added before the service was bound get the current state here, with
			// DISCONNECTED as the previous state. addSensorListener does the same replay for
			// listeners added later.
			for (SensorService.SensorListener l : listeners) {
				l.onSensorStateChanged(sensor, Sensor.ConnectionState.DISCONNECTED);
				l.onValueChanged(sensorId, sensor.reading);
				l.onSensorInfo(sensorId, sensor.batteryState);
			}
		}
	}
	
	/**
	 * Clears the back-reference before dropping the service, so the service stops calling into
	 * this activity.
	 */
	@Override
	public void onServiceDisconnected(ComponentName className) {
		sensorService.listener = null;
		sensorService = null;
	}
	
	/**
	 * Runs on every connection change the service reports. Every change to state ordinal 0 shows a
	 * no-connection message, and the saved address is forgotten when the previous state was
	 * CONNECTING. Ordinal 2 remembers the address and pushes the stored LED colour to the device.
	 * The screen-on flag and the logo then follow how many sensors are connected, and the
	 * listeners are told last.
	 */
	@Override
	public void onSensorStateChanged(Sensor sensor, Sensor.ConnectionState previousState) {
		final int sensorId = sensor.id;
		
		switch (sensor.state.ordinal()) {
		case 0: {
			// a failed connection attempt forgets the saved address
			if (previousState == Sensor.ConnectionState.CONNECTING) {
				preferences.edit()
					.remove(PreferenceKeys.addressKey(sensorId))
					.commit();
			}
			// Sensor numbers shown to the user start at one, so sensor id 0 appears as 1.
			ExportUtils.showMessage(this, getString(R.string.monitor_no_connection, String.valueOf(sensor.id+1)), Toast.LENGTH_SHORT, false);
			break;
		}
		
		case 2: {
			// Saving the address here is what lets onServiceConnected reconnect this device on the
			// next start.
			preferences.edit()
				.putString(PreferenceKeys.addressKey(sensorId), sensorService.sensors[sensorId].address)
				.commit();
			
			// The colour falls back to the per-sensor default from PreferenceKeys. The LED is set
			// only when the service holds a connection object for this sensor.
			int defaultLedColor = PreferenceKeys.defaultColor(PreferenceKeys.colorKey(sensorId));
			int ledColor = preferences.getInt(PreferenceKeys.colorKey(sensorId), defaultLedColor);
			boolean ledDisabled = preferences.getBoolean(PreferenceKeys.ledDisabledKey(sensorId), false);
			ConnectionListener connectedSensor = sensorService.connections[sensorId];
			if (connectedSensor != null) {
				connectedSensor.setLedColor(ledColor, ledDisabled);
			}
			ConnectionListener current = sensorService.connections[sensorId];
			break;
		}
		}
		
		// Counts across all sensors, not only the one that changed, so the screen stays on while
		// any sensor is still connected. With two sensors connected, disconnecting one keeps the
		// flag.
		int connectedCount = 0;
		for (Sensor s : sensorService.sensors) {
			if (s.state == Sensor.ConnectionState.CONNECTED) {
				connectedCount++;
			}
		}
		
		// keep the screen on while a sensor is connected
		if (connectedCount > 0) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// With nothing connected, the corner logo goes back to the default image, replacing
			// any logo chosen in onSensorIdentified.
			ImageView logo = findViewById(R.id.activity_main_logo);
			logo.setImageResource(R.drawable.corner_logo_diginip);
		}

		for (SensorService.SensorListener l : listeners) {
			l.onSensorStateChanged(sensor, previousState);
		}
	}
	
	/**
	 * Stores the new reading on the service's Sensor object, where saveMeasurement and
	 * addSensorListener read it, then passes it to every listener.
	 */
	@Override
	public void onValueChanged(final int sensorId, final SensorReading reading) {
		sensorService.sensors[sensorId].reading = reading;
		if (resumed) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					SensorService service = sensorService;
					if (service != null) {
						ConnectionListener cs = service.connections[sensorId];
					}
				}
			}, 500);
		}

		for (SensorService.SensorListener l : listeners) {
			l.onValueChanged(sensorId, reading);
		}
	}
	
	/**
	 * Keeps the latest battery data on the service's Sensor object for saveMeasurement and for
	 * later listener replays, then passes it on.
	 */
	@Override
	public void onSensorInfo(final int sensorId, final BatteryData batteryData) {
		sensorService.sensors[sensorId].batteryState = batteryData;
		if (resumed) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					ConnectionListener cs = sensorService.connections[sensorId];
				}
			}, 3000);
		}

		for (SensorService.SensorListener l : listeners) {
			l.onSensorInfo(sensorId, batteryData);
		}
	}
	
	@Override
	public void onSensorIdentified(int sensorId) {
		// The logo follows the type derived from the identified sensor's software revision. Only
		// type ordinals 0 and 4 have a logo; every other type hides the logo view completely.
		int type = Sensor.typeFromName(this, sensorService.sensors[sensorId].sSwRevision).ordinal();
		
		int sensorLogo = 0;
		switch (type) {
		case 0:
			sensorLogo = R.drawable.corner_logo_diginip;
			break;
		case 4:
			sensorLogo = R.drawable.corner_logo_digimatic;
			break;
		}
		
		ImageView logoView = findViewById(R.id.activity_main_logo);
		if (sensorLogo != 0) {
			logoView.setImageResource(sensorLogo);
			logoView.setVisibility(View.VISIBLE);
		} else {
			logoView.setVisibility(View.GONE);
		}
		
		for (SensorService.SensorListener l : listeners) {
			l.onSensorIdentified(sensorId);
		}
	}
	
	@Override
	public void onUnitChanged(final String text, final int sensorId) {
		// Any unit text other than "mm" or the empty string selects MIL, so "mm" and "" both
		// persist MM. The choice is written to preferences before listeners hear about it, and
		// that write itself triggers onSharedPreferenceChanged and so loadSensorPreferences, which
		// refreshes the unit label.
		LengthUnit unit = !"mm".equals(text) && !"".equals(text)
				? LengthUnit.MIL
				: LengthUnit.MM;
				
		// For example, "mil" stores MIL, while "mm" and "" both store MM.
		preferences.edit()
			.putString("unit", unit.name())
			.commit();
		
		for (SensorService.SensorListener l : listeners) {
			l.onUnitChanged(text, sensorId);
		}
	}
	
	/**
	 * A tap on sensor 0 opens the device picker only when the sensor is in state ordinal 0. The
	 * picker's "i" argument tells it which sensor slot to fill.
	 */
	@Override
	public void onSensorClicked() {
		if (sensorService.sensors[0].state.ordinal() == 0) {
			Fragment select = new SelectSensorFragment();
			Bundle bundle = new Bundle();
			bundle.putInt("i", 0);
			select.setArguments(bundle);
			showFragment(select, false);
		}
	}
	
	/**
	 * A long press disconnects sensor 0 when its state ordinal is 1 or 2 and does nothing
	 * otherwise.
	 */
	@Override
	public void onSensorLongClicked() {
		switch (sensorService.sensors[0].state.ordinal()) {
		case 1:
		case 2:
			// The address is removed before disconnecting so that onServiceConnected does not
			// reconnect this device on the next start.
			preferences.edit()
				.remove(PreferenceKeys.addressKey(0))
				.commit();
			sensorService.disconnectSensor(0);
			break;
		}
	}
	
	/**
	 * With an empty back stack the root page is showing, so Back asks before finishing. Otherwise
	 * the page kind decides: campaign and dataset pages save or discard their content before
	 * popping, and memo pages ask for a name through the save dialog. Every other page gets the
	 * platform's default Back handling.
	 */
	@Override
	public void onBackPressed() {
		if (getFragmentManager().getBackStackEntryCount() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.main_really_quit_title);
			builder.setMessage(R.string.main_really_quit_message);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.create().show();
		} else {
			// The topmost page's id is mapped through UnitSettings.kindOf, the same mapping
			// onButtonClick uses, and the result picks the case.
			Page topmost = getTopmostFragment();
			switch (UnitSettings.kindOf(topmost.getPageId())) {
			case 4: {
				// campaign edit
				CampaignDatabase database = ((TabletMeasure)getApplicationContext()).database;
				CampaignFragment fragment = (CampaignFragment)getTopmostFragment();
				ArrayList<CampaignPoint> pts = fragment.points;
				Campaign c = fragment.campaign;
				// A campaign with no points is deleted rather than saved. Otherwise its date, the
				// background view's current matrix and every point are written back; this is where
				// point edits made in onPointSave reach the database.
				if (pts.size() == 0) {
					database.deleteCampaign(c.id);
					ExportUtils.showMessage(this, getString(R.string.main_campaign_deleted_empty), Toast.LENGTH_LONG, false);
				} else {
					c.date = new Date();
					c.backgroundTransform = fragment.backgroundView.getImageMatrix();
					database.updateCampaign(c);
					
					for (CampaignPoint pt : pts) {
						database.updateCampaignPoint(pt);
					}
				}
				popBackStackIfAny();
				break;
			}
			
			case 5: {
				// campaign dataset
				CampaignDatasetFragment fragment = (CampaignDatasetFragment)getTopmostFragment();
				// Only entry data counts here. A linked memo id does not keep a dataset from being
				// deleted as empty.
				boolean allEmpty = true;
				for (CampaignData cd : fragment.dataList) {
					if (cd.data != null) {
						allEmpty = false;
						break;
					}
				}
				
				if (allEmpty) {
					CampaignDatabase database = ((TabletMeasure)getApplicationContext()).database;
					database.deleteCampaignDataset(fragment.dataset.id);
					ExportUtils.showMessage(this, getString(R.string.main_campaign_dataset_deleted_empty), Toast.LENGTH_LONG, false);
				}
				popBackStackIfAny();
				break;
			}
			
			case 8: {
				// text memo
				MemoTextFragment fragment = (MemoTextFragment)topmost;
				// Back on a text memo always goes through the save dialog. Saving and popping
				// happen later, in onMemoSaved.
				SaveMemoDialogFragment.show(this, fragment.getMemoName(), true);
				break;
			}
			
			case 7: {
				// audio memo
				MemoAudioFragment fragment = (MemoAudioFragment)topmost;
				// An audio memo with no pending recording leaves through the default Back handling
				// without a dialog.
				if (fragment.pendingPath != null) {
					SaveMemoDialogFragment.show(this, fragment.getMemoName(), false);
				} else {
					super.onBackPressed();
				}
				break;
			}
			
			default:
				super.onBackPressed();
				break;
			}
		}
	}
	
	/**
	 * Pops only when the back stack has an entry, so calling it on the root page leaves that page
	 * in place.
	 */
	public void popBackStackIfAny() {
		FragmentManager fm = getFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
		}
	}
	
	/**
	 * Runs after every push and pop. It reconfigures the button bar for the new top page. When the
	 * campaign dataset page has just returned, it also stores a held measurement or memo id in the
	 * entry at selectedPosition.
	 */
	@Override
	public void onBackStackChanged() {		
		Page topmost = getTopmostFragment();
		// The null check covers the case where no page carries the "topmost" tag yet.
		if (topmost != null) {
			configureButtons(topmost.getPageId());
			// 6 is the campaign dataset page
			if (pendingMeasurement != null && topmost.getPageId() == 6) {
				CampaignDatasetFragment fragment = (CampaignDatasetFragment)getTopmostFragment();
				// The measurement is stored as JSON with a fresh date, the entry is updated in the
				// database and the page leaves edit mode. Clearing the field makes this happen
				// only once.
				JSONObject data = pendingMeasurement.toJson();
				CampaignData cd = fragment.dataFor(selectedPosition);
				cd.date = new Date();
				cd.data = data;
				CampaignDatabase db = TabletMeasure.getDatabase(fragment.getActivity());
				db.updateCampaignData(cd);
				fragment.setEditMode(false);
				fragment.hintText.setText(R.string.campaign_dataset_edit_hint_howto);
				pendingMeasurement = null;
			}
			
			// Same flow for a memo saved for a dataset entry. While a different page is on top,
			// the id stays held until the dataset page returns.
			if (pendingMemoId != null && topmost.getPageId() == 6) {
				CampaignDatasetFragment fragment = (CampaignDatasetFragment)getTopmostFragment();
				CampaignData cd = fragment.dataFor(selectedPosition);
				cd.memoId = pendingMemoId;
				CampaignDatabase db = TabletMeasure.getDatabase(fragment.getActivity());
				db.updateCampaignData(cd);
				fragment.setEditMode(false);
				fragment.hintText.setText(R.string.campaign_dataset_edit_hint_howto);
				pendingMemoId = null;
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// button bar
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	public void configureButtons(int fragmentId) {
		// reset all buttons to default
		for (ButtonBar.ButtonViewHolder button : buttonBar.buttons) {
			// Every button is first emptied, unlabelled, hidden and deactivated, so a page shows
			// only the buttons its own case sets up.
			TextView text = button.text;
			text.setText(null);
			button.icon.setImageResource(0);
			text.setVisibility(View.GONE);
			button.view.setActivated(false);
		}

		// Page ids start at 1, so the register page (id 1) selects case 0 and the formula page (id
		// 17) selects case 16. An id with no case leaves every button blank.
		switch (fragmentId - 1) {
		case 0:
			// register
			buttonBar.configureButton(2, R.string.button_bar_register_skip, R.drawable.ic_action_cancel);
			buttonBar.configureButton(4, R.string.button_bar_register_ok, R.drawable.ic_action_accept);
			break;
			
		case 1: {
			// monitor
			buttonBar.configureButton(1, R.string.button_bar_monitor_settings, R.drawable.ic_perm_group_system_tools);
			buttonBar.configureButton(2, R.string.button_bar_monitor_note, R.drawable.ic_action_edit);
			buttonBar.configureButton(3, R.string.button_bar_monitor_hold, R.drawable.ic_action_pause);
			// Activation marks the hold state, so the hold button looks pressed while the display
			// is held.
			buttonBar.buttons[2].view.setActivated(holding);
			
			SQLiteDatabase db = ((TabletMeasure)getApplicationContext()).database.helper.getWritableDatabase();
			int count = 0;
			// count(*) over SavedValue gives the number of stored measurements for the save label;
			// with three rows, the label is formatted with 3.
			Cursor cursor = db.query("SavedValue", new String[] { "count(*)" }, null, null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					count = cursor.getInt(0);
				}
				cursor.close();
			}
			String saveText = getString(R.string.button_bar_monitor_save, count);
			// The save button is filled by hand rather than with configureButton so its label can
			// carry the formatted count instead of a fixed string resource.
			ButtonBar.ButtonViewHolder saveButton = buttonBar.buttons[3];
			TextView saveLabel = saveButton.text;
			saveLabel.setText(saveText);
			saveButton.icon.setImageResource(R.drawable.ic_action_save);
			saveLabel.setVisibility(View.VISIBLE);
			buttonBar.configureButton(5, R.string.button_bar_monitor_more_actions, R.drawable.ic_action_new);
			break;
		}
			
		case 2:
			// settings
			buttonBar.configureButton(3, android.R.string.ok, R.drawable.ic_action_accept);
			break;
			
		case 3:
			// campaign list
			buttonBar.configureButton(2, R.string.button_bar_campaign_list_delete, R.drawable.ic_action_discard);
			buttonBar.configureButton(4, R.string.button_bar_campaign_list_new, R.drawable.ic_action_new_event);
			break;
			
		case 4: {
			// campaign edit
			CampaignFragment campaignFragment = (CampaignFragment)getTopmostFragment();
			// Campaign mode 1 shows only a done button; other modes show a background button and a
			// save button, matching the branches in onButtonClick.
			if (campaignFragment.mode == 1) {
				buttonBar.configureButton(3, R.string.button_bar_campaign_edit_done, R.drawable.ic_action_accept);
			} else {
				buttonBar.configureButton(2, R.string.button_bar_campaign_edit_background, R.drawable.ic_action_picture);
				buttonBar.configureButton(4, R.string.button_bar_campaign_edit_save, R.drawable.ic_action_accept);
			}
			break;
		}
		
		case 5:
			// campaign dataset
			buttonBar.configureButton(2, R.string.button_bar_campaign_dataset_edit_export, R.drawable.ic_action_share);
			buttonBar.configureButton(4, R.string.button_bar_campaign_dataset_edit_done, R.drawable.ic_action_accept);
			break;
			
		case 6:
			// memo list
			buttonBar.configureButton(2, R.string.button_bar_list_of_notes_delete, R.drawable.ic_action_discard);
			buttonBar.configureButton(3, R.string.button_bar_list_of_notes_new_text, R.drawable.ic_action_keyboard);
			buttonBar.configureButton(4, R.string.button_bar_list_of_notes_new_audio, R.drawable.ic_action_mic);
			break;
			
		case 7: {
			// audio memo
			MemoAudioFragment fragment = (MemoAudioFragment)getTopmostFragment();
			buttonBar.configureButton(2, R.string.button_bar_edit_audio_note_cancel, R.drawable.ic_action_cancel);
			Bundle arguments = fragment.getArguments();
			// Share is offered only for a memo that already exists, that is, when the page was
			// given an "id" argument.
			if (arguments != null && arguments.containsKey("id")) {
				buttonBar.configureButton(3, R.string.button_bar_edit_audio_note_share, R.drawable.ic_action_share);
			}
			buttonBar.configureButton(4, R.string.button_bar_edit_audio_note_save, R.drawable.ic_action_save);
			break;
		}
		
		case 8: {
			// text memo
			MemoTextFragment fragment = (MemoTextFragment)getTopmostFragment();
			buttonBar.configureButton(2, R.string.button_bar_edit_text_note_cancel, R.drawable.ic_action_cancel);
			Bundle arguments = fragment.getArguments();
			if (arguments != null && arguments.containsKey("id")) {
				buttonBar.configureButton(3, R.string.button_bar_edit_text_note_share, R.drawable.ic_action_share);
			}
			buttonBar.configureButton(4, R.string.button_bar_edit_text_note_save, R.drawable.ic_action_save);
			break;
		}
		
		case 9:
			// data history
			buttonBar.configureButton(2, R.string.button_bar_data_history_reset, R.drawable.ic_action_discard);
			buttonBar.configureButton(4, R.string.button_bar_data_history_export, R.drawable.ic_action_share);
			break;
			
		case 10:
			buttonBar.configureButton(3, R.string.button_bar_select_sensor_cancel, R.drawable.ic_action_cancel);
			break;
			
		case 11:
			buttonBar.configureButton(3, R.string.button_bar_more_actions_back, R.drawable.ic_action_back);
			break;
			
		case 12:
			buttonBar.configureButton(3, R.string.button_bar_status_back, R.drawable.ic_action_back);
			break;
			
		case 13:
			buttonBar.configureButton(3, R.string.button_bar_help_back, R.drawable.ic_action_back);
			break;
			
		case 14:
			buttonBar.configureButton(3, R.string.button_bar_measure_save, R.drawable.ic_action_save);
			break;
			
		case 15:
			buttonBar.configureButton(3, R.string.button_bar_data_recorder_back, R.drawable.ic_action_back);
			break;
			
		case 16:
			buttonBar.configureButton(2, R.string.button_bar_formula_back, R.drawable.ic_action_back);
			buttonBar.configureButton(4, R.string.button_bar_formula_edit, R.drawable.ic_action_edit);
			break;
		}
	}
	
	/**
	 * Rebuilds the bar for the current top page. It is used after changes that leave the back
	 * stack alone, such as toggling hold or switching campaign mode.
	 */
	public void refreshButtonBar() {
		configureButtons(getTopmostFragment().getPageId());
	}
	
	/**
	 * Dispatches a button press first by the topmost page's kind, then by the button index, each
	 * mapped through UnitSettings.kindOf. Most branches open a page, show a confirmation or naming
	 * dialog, or pop back. Dialog results arrive later through this activity's listener methods.
	 */
	@Override
	public void onButtonClick(ButtonBar.ButtonViewHolder holder) {
		Page fragment = (Page)getFragmentManager().findFragmentByTag("topmost");
		final int id = holder.index;
		
		switch (UnitSettings.kindOf(fragment.getPageId())) {
		case 0:
			// register
			switch (UnitSettings.kindOf(id)) {
			case 1:
				preferences.edit()
					.putBoolean("register_sent", true)
					.commit();
				Main.this.showFragment(new MonitorFragment2(), true);
				break;
				
			case 3:
				submitRegistration();
				break;
			}
			break;
			
		case 1:
			// monitor
			switch (UnitSettings.kindOf(id)) {
			case 0:
				showFragment(new SettingsFragment(), false);
				break;
				
			case 1:
				showFragment(new MemoListFragment(), false);
				break;
				
			case 2:
				// The hold toggle copies the new value into the monitor page's visibility flag,
				// restarts its blinking from phase false, and refreshes the bar so the button's
				// activated state follows.
				holding = !holding;
				MonitorFragment2 monitorFragment = (MonitorFragment2)getTopmostFragment();
				monitorFragment.visible = holding;
				monitorFragment.blinkPhase = false;
				monitorFragment.startBlinking();
				refreshButtonBar();
				break;
				
			case 3:
				saveMeasurement();
				break;
				
			case 4:
				showFragment(new MoreActionsFragment(), false);
				break;
			}
			break;
			
		case 2:
			// settings
			switch (UnitSettings.kindOf(id)) {
			case 2:
				popBackStackIfAny();
				break;
			}
			break;
			
		case 3:
			// campaign list
			switch (UnitSettings.kindOf(id)) {
			case 1: {
				DatasetListFragment listFragment = (DatasetListFragment)getTopmostFragment();
				ArrayList<Integer> selectedCampaignIds = listFragment.selectedCampaignIds;
				ArrayList<Integer> selectedDatasetIds = listFragment.selectedDatasetIds;
				// Deleting needs at least one campaign or dataset checked. The confirm dialog's
				// result then calls deleteSelectedDatasets.
				if (selectedCampaignIds.size() == 0 && selectedDatasetIds.size() == 0) {
					ExportUtils.showMessage(this, getString(R.string.main_no_campaign_selected), Toast.LENGTH_SHORT, false);
				} else {
					ConfirmDeleteCampaignsDialog dialog = (ConfirmDeleteCampaignsDialog)Fragment.instantiate(this, ConfirmDeleteCampaignsDialog.class.getName());
					dialog.show(getFragmentManager(), "confirm_delete_campaigns");
				}
				break;
			}
			case 3: {
				ImageSourceDialog dialog = (ImageSourceDialog)Fragment.instantiate(this, ImageSourceDialog.class.getName());
				dialog.show(getFragmentManager(), "select_image_source");
				break;
			}
			}
			break;
			
		case 4: {
			// campaign edit
			CampaignFragment campaignFragment = (CampaignFragment)getTopmostFragment();
			// In mode 1 the only button switches to mode 2. Otherwise one button picks a new
			// background and the other asks for a name, with saving done in onCampaignNameSaved.
			if (campaignFragment.mode == 1) {
				switch (UnitSettings.kindOf(id)) {
				case 2: {
					campaignFragment.mode = 2;
					campaignFragment.applyMode();
					refreshButtonBar();
					break;
				}
				}
			} else {
				switch (UnitSettings.kindOf(id)) {
				case 1: {
					ImageActionDialog dialog = (ImageActionDialog)Fragment.instantiate(this, ImageActionDialog.class.getName());
					dialog.show(getFragmentManager(), "select_image_action");
					break;
				}
				case 3: {
					String name = campaignFragment.campaign.name;
					SaveCampaignDialogFragment dialog = (SaveCampaignDialogFragment)Fragment.instantiate(this, SaveCampaignDialogFragment.class.getName());
					Bundle b = new Bundle(1);
					b.putString("n", name);
					dialog.setArguments(b);
					dialog.show(getFragmentManager(), "save_campaign");
					break;
				}
				}
			}
			}
			break;
			
		case 5: {
			// campaign dataset
			CampaignDatasetFragment datasetFragment = (CampaignDatasetFragment)getTopmostFragment();
			CampaignDataset dataset = datasetFragment.dataset;
			switch (UnitSettings.kindOf(id)) {
			case 1: {
				int campaignId = dataset.id;
				CampaignDatabase db = ((TabletMeasure)getApplicationContext()).database;
				// The suggested file name is the dataset's stored name plus ".zip", so a dataset
				// named North suggests North.zip. The dialog hands the final name to
				// exportCampaignDataset.
				String filename = db.getCampaignDataset(campaignId).name + ".zip";
				ExportDatasetDialog dialog = (ExportDatasetDialog)Fragment.instantiate(this, ExportDatasetDialog.class.getName());
				
				Bundle b = new Bundle(2);
				b.putInt("i", campaignId);
				b.putString("f", filename);
				dialog.setArguments(b);
				dialog.show(getFragmentManager(), "confirm_export_campaign_dataset");
				break;
			}
			case 3: {
				// Done asks for a name only when the dataset page reports changes; an unchanged
				// dataset simply closes.
				if (datasetFragment.modified) {
					String name = dataset.name;
					SaveCampaignDatasetDialogFragment dialog = (SaveCampaignDatasetDialogFragment)Fragment.instantiate(this, SaveCampaignDatasetDialogFragment.class.getName());
					Bundle b = new Bundle(1);
					b.putString("n", name);
					dialog.setArguments(b);
					dialog.show(getFragmentManager(), "save_campaign_dataset");
				} else {
					popBackStackIfAny();
				}
				break;
			}
			}
		
			break;
		}
		
		case 6:
			// memo list
			switch (UnitSettings.kindOf(id)) {
			case 1: {
				MemoListFragment memoListFragment = (MemoListFragment)getTopmostFragment();
				if (memoListFragment.getCheckedIds().size() == 0) {
					ExportUtils.showMessage(this, getString(R.string.main_no_memo_selected), Toast.LENGTH_SHORT, false);
				} else {
					ConfirmDeleteMemosDialog dialog = (ConfirmDeleteMemosDialog)Fragment.instantiate(this, ConfirmDeleteMemosDialog.class.getName());
					dialog.show(getFragmentManager(), "confirm_delete_memos");
				}
				break;
			}
			
			case 2:
				showFragment(MemoTextFragment.newInstance(null, false), false);
				break;
				
			case 3:
				showFragment(MemoAudioFragment.newInstance(null, false), false);
				break;
			}
			break;
			
		case 7: {
			// audio memo
			MemoAudioFragment audioFragment = (MemoAudioFragment)getTopmostFragment();
			// if we are playing, stop it now
			if (audioFragment.playing) {
				audioFragment.player.stop();
				audioFragment.player.reset();
				audioFragment.playing = false;
				audioFragment.updateButtons();
			} else if (audioFragment.recording) {
				audioFragment.recorder.stop();
				audioFragment.recorder.reset();
				audioFragment.recording = false;
				audioFragment.updateButtons();
			}
			
			// Playback or recording is stopped before any button action, so a save or share sees a
			// finished recording and an idle player.
			switch (UnitSettings.kindOf(id)) {
			case 1:
				popBackStackIfAny();
				break;
				
			case 3:
				SaveMemoDialogFragment.show(this, audioFragment.getMemoName(), false);
				break;
				
			case 2: {
				// Sharing first saves without closing the page. saveMemoAudioRecord returns null
				// for a new memo with nothing recorded, and then nothing is shared.
				Memo memo = saveMemoAudioRecord(false);
				if (memo != null) {
					shareMemo(memo);
				}
				break;
			}
			}
			break;
		}
		
		case 8: {
			// text memo
			MemoTextFragment textFragment = (MemoTextFragment)getTopmostFragment();
			switch (UnitSettings.kindOf(id)) {
			case 1:
				popBackStackIfAny();
				break;
				
			case 3:
				SaveMemoDialogFragment.show(this, textFragment.getMemoName(), true);
				break;
				
			case 2: {
				// Sharing a text memo first saves it without closing the page, so the memo passed
				// to shareMemo has been stored.
				Memo memo = saveMemoText(false);
				shareMemo(memo);
				break;
			}
			
			default:
				break;
			}
			break;
		}
		
		case 9:
			// data history
			switch (UnitSettings.kindOf(id)) {
			case 1: {
				ResetDataHistoryDialog dialog = (ResetDataHistoryDialog)Fragment.instantiate(this, ResetDataHistoryDialog.class.getName());
				dialog.show(getFragmentManager(), "confirm_reset_data_history");
				break;
			}
			case 3: {
				// The suggested name is "data-", then the current local time as yyyyMMdd-HHmmss,
				// then ".csv". The dialog passes the chosen name to exportDataHistory.
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss");
				String date = format.format(new Date());
				String fileName = "data-" + date + ".csv";
				ExportDataHistoryDialog dialog = (ExportDataHistoryDialog)Fragment.instantiate(this, ExportDataHistoryDialog.class.getName());
				
				Bundle b = new Bundle(1);
				b.putString("f", fileName);
				dialog.setArguments(b);
				dialog.show(getFragmentManager(), "confirm_export_data_history");
				break;
			}
			}
			break;
			
		case 10:
		case 11:
		case 12:
		case 13:
		case 15:
			switch (UnitSettings.kindOf(id)) {
			case 2:
				popBackStackIfAny();
				break;
			}
			break;
			
		case 14:
			// measure
			switch (UnitSettings.kindOf(id)) {
			case 2:
				saveMeasureForDataset();
				break;
			}
			break;
			
		case 16:
			// formula
			switch (UnitSettings.kindOf(id)) {
			case 3: {
				FormulaFragment formulaFragment = (FormulaFragment)getTopmostFragment();
				// The editor starts from the stored "formula" preference, or from the built-in
				// default function when none is stored. FormulaChangeListener reports edits back
				// to the formula page.
				new FormulaDialogs.FormulaEditDialog(formulaFragment.getActivity(),
						formulaFragment.preferences.getString("formula",
						"function(Lmm) {\n  var L = Lmm/1000;\n  var R = 0.1;\n  var rg = 0.005;\n  var rp = 0.002;\n  var Rg = R + rg;\n  var Rp = R + rp;\n\n  var a = (Rg*Rg + L*L - Rp*Rp)/(2*Rg*L);\n\n  var Gap = 2*(Rg*Math.sqrt(1-a*a) - R);\n\n  return Gap;\n}"),
						new FormulaChangeListener(formulaFragment)).show();
				break;
			}
			case 1:
				popBackStackIfAny();
				break;
			}
			break;
		}
	}
	
	/**
	 * On the monitor page, a long press on button kind 3 opens the data history. On debug builds
	 * only, kind 4 shares the current logcat dump as text. Any other long press, including kind 4
	 * on other builds, shows the button's label as a short message.
	 */
	@Override
	public void onButtonLongClick(ButtonBar.ButtonViewHolder holder) {
		Page fragment = (Page)getFragmentManager().findFragmentByTag("topmost");
		final int id = holder.index;

		// monitor page
		if (UnitSettings.kindOf(fragment.getPageId()) == 1) {
			switch (UnitSettings.kindOf(id)) {
			case 3:
				showFragment(new DataHistoryFragment(), false);
				return;
			case 4:
				// Once inside the debug branch the method returns whether or not the log could be
				// read, so no label message follows.
				if (ExportUtils.isDebugBuild(this)) {
					try {
						Process process = Runtime.getRuntime().exec("logcat -d");
						BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
						StringBuilder log = new StringBuilder();
						String line;
						while ((line = bufferedReader.readLine()) != null) {
							log.append(line);
							log.append('\n');
						}

						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.putExtra(Intent.EXTRA_SUBJECT, "TabletMeasure log");
						intent.putExtra(Intent.EXTRA_TEXT, log.toString());
						intent.setType("text/plain");
						
						startActivity(Intent.createChooser(intent, "Send TabletMeasure log"));
						return;
					} catch (IOException ignored) {
					}
					return;
				}
				break;
			}
		}
		
		ExportUtils.showMessage(this, holder.text.getText().toString(), Toast.LENGTH_SHORT, true);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// monitor fragment actions 
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void openCampaign() {
		showFragment(new DatasetListFragment(), false);
	}
	
	@Override
	public void openDataHistory() {
		showFragment(new DataHistoryFragment(), false);
	}
	
	@Override
	public void openDataRecorder() {
		showFragment(new DataRecorderFragment(), false);
	}
	
	@Override
	public void openFeedback() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@feedback.example"} );
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.main_feedback_subject));
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.main_feedback_text));
		intent.setType("message/rfc822");
		startActivity(Intent.createChooser(intent, null));
	}
	
	/**
	 * Opens the copy of the help PDF made in onCreate through a FileProvider content URI, and
	 * grants the chosen viewer read access.
	 */
	@Override
	public void openHelp() {
		File file = new File(getExternalCacheDir(), "TabletMeasure.pdf");
		Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(uri);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(Intent.createChooser(intent, "Open the PDF help"));
	}
	
	/**
	 * Opens the memo linked to the dataset entry at position, choosing the audio or text page by
	 * memo type. With no linked memo it asks for a memo type first, and onMemoTypeSelected then
	 * opens an empty page of that type. The position is kept in selectedPosition so a saved memo
	 * can be attached to this entry.
	 */
	@Override
	public void openMemo(int position) {
		selectedPosition = position;
		CampaignDatasetFragment fragment = (CampaignDatasetFragment)getTopmostFragment();
		CampaignData cd = fragment.dataFor(selectedPosition);
		Integer memoId = cd.memoId;
		Memo memo = memoId == null ? null : ((TabletMeasure)getApplicationContext()).database.getMemo(memoId);
		
		if (memo != null) {
			// type 2 is an audio memo
			Fragment memoFragment = memo.type == 2
					? MemoAudioFragment.newInstance(memo, true)
					: MemoTextFragment.newInstance(memo, true);
			
			showFragment(memoFragment, false);
		} else {
			MemoTypeDialog dialog = (MemoTypeDialog)Fragment.instantiate(this, MemoTypeDialog.class.getName());
			Bundle b = new Bundle(1);
			// The position travels to the dialog as a float under "i".
			b.putFloat("i", position);
			dialog.setArguments(b);
			dialog.show(getFragmentManager(), "select_memo_type");
		}
	}
	
	@Override
	public void openFormula() {
		showFragment(new FormulaFragment(), false);
	}
	
	@Override
	public void openStatus() {
		showFragment(new StatusFragment(), false);
	}
	
	@Override
	public void goBack() {
		popBackStackIfAny();
	}
	
	/**
	 * Opens the measure page for a dataset entry. The position stored as its "i" argument comes
	 * back as selectedPosition in saveMeasureForDataset.
	 */
	@Override
	public void measurePoint(int position) {
		showMonitor(position);
	}
	
	@Override
	public void onScanTimeout() {
		popBackStackIfAny();
	}
	
	/**
	 * Same rule as onSensorLongClicked, for any sensor index: only ordinals 1 and 2 disconnect,
	 * and the remembered address is dropped first.
	 */
	@Override
	public void disconnectSensor(int index) {
		switch (sensorService.sensors[index].state.ordinal()) {
		case 1:
		case 2:
			preferences.edit()
				.remove(PreferenceKeys.addressKey(index))
				.commit();
			sensorService.disconnectSensor(index);
			break;
		}
	}
	
	/**
	 * Opens the device picker for sensor id only while that sensor is in state ordinal 0.
	 */
	@Override
	public void showSensorSetup(int id) {
		if (sensorService.sensors[id].state.ordinal() == 0) {
			Fragment select = new SelectSensorFragment();
			Bundle bundle = new Bundle();
			bundle.putInt("i", id);
			select.setArguments(bundle);
			showFragment(select, false);
		}
	}
	
	@Override
	public void showMonitor(int id) {
		Fragment fragment = new MonitorFragment();
		Bundle bundle = new Bundle(1);
		bundle.putInt("i", id);
		fragment.setArguments(bundle);
		showFragment(fragment, false);
	}
	
	@Override
	public void showDataHistory(int id) {
		Fragment fragment = new MonitorFragment();
		Bundle bundle = new Bundle(1);
		bundle.putInt("i", id);
		fragment.setArguments(bundle);
		showFragment(fragment, false);
	}
	
	/**
	 * Loads the dataset by id and opens it together with the id of the campaign it belongs to.
	 */
	@Override
	public void showDataset(int id) {
		CampaignDatabase database = ((TabletMeasure)getApplicationContext()).database;
		CampaignDataset dataset = database.getCampaignDataset(id);
		Fragment fragment = CampaignDatasetFragment.newInstance(dataset.campaignId, this, dataset);
		showFragment(fragment, false);
	}
	
	@Override
	public void createCampaignDataset(int campaignId) {
		showFragment(CampaignDatasetFragment.newInstance(campaignId, this, null), false);
	}
	
	/**
	 * Opens the dataset page from arguments alone: "i" carries the id and "a" is false.
	 */
	@Override
	public void showMemoDetail(int id) {
		Fragment fragment = new CampaignDatasetFragment();
		Bundle bundle = new Bundle(1);
		bundle.putInt("i", id);
		bundle.putBoolean("a", false);
		fragment.setArguments(bundle);
		showFragment(fragment, false);
	}
	
	@Override
	public void openDataset(int id) {
		showMemoDetail(id);
	}
	
	@Override
	public void onSaveButtonChanged(boolean pressed) {
		// The sensor's save button saves when it is released.
		if (!pressed) {
			// On the measure page the reading goes to the pending dataset entry; on any other page
			// it is added to the data history.
			if (getTopmostFragment() instanceof MonitorFragment) {
				saveMeasureForDataset();
			} else {
				saveMeasurement();
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// main actions
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	public void showFragment(Fragment fragment, boolean registration) {
		// A held display is released before any page change. The cast expects the monitor page on
		// top, which is the only page where the hold button sets holding.
		if (holding) {
			holding = !holding;
			MonitorFragment2 monitorFragment = (MonitorFragment2)getTopmostFragment();
			monitorFragment.visible = holding;
			monitorFragment.blinkPhase = false;
			monitorFragment.startBlinking();
			refreshButtonBar();
		}
		
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// Every page uses the same "topmost" tag; that is how getTopmostFragment and onButtonClick
		// find the current page.
		ft.replace(R.id.activity_main_content, fragment, "topmost");
		// Normal pages go on the back stack and get their buttons from onBackStackChanged. A
		// registration call replaces the page without a back stack entry, so no back stack event
		// fires and the buttons are set up here. This is how the register and monitor pages become
		// the root page.
		if (!registration) {
			ft.addToBackStack(null);
		} else {
			configureButtons(((Page)fragment).getPageId());
		}
		ft.commit();
	}
	
	public void loadSensorPreferences() {
		// Reads battery and strap types for sensor ids 0 and 1 and applies them only when the
		// service is bound. The unit label is refreshed either way.
		for (int sensorId=0; sensorId<2; sensorId++) {
			String batteryKey = Prefs.key("sensor_battery_type_", sensorId);
			String strapKey = Prefs.key("sensor_strap_type_", sensorId);
			BatteryType batteryType = BatteryType.valueOf(preferences.getString(batteryKey, "CR2032_LIHI"));
			int strapType = StrapType.strapTypeFromName(preferences.getString(strapKey, "SENS27"));
			if (sensorService != null) {
				Sensor serviceSensor = sensorService.sensors[sensorId];
				serviceSensor.batteryType = batteryType;
				serviceSensor.strapType = strapType;
			}
		}
		// The stored unit name is turned back into a LengthUnit by its enum name, so the value
		// saved under "unit" must be an exact constant name, as onUnitChanged writes it with
		// unit.name().
		LengthUnit unit = LengthUnit.valueOf(preferences.getString("unit", null));
		unitView.setText(unit.symbol);
	}
	
	/**
	 * Builds one record from each sensor's latest reading and battery data, and stores it in
	 * SavedValue with the time in milliseconds and the record's JSON. It then refreshes the bar so
	 * the save count goes up by one.
	 */
	public void saveMeasurement() {
		Sensor[] sensors = sensorService.sensors;
		
		SensorReading[] values = new SensorReading[sensors.length];
		BatteryData[] batteryData = new BatteryData[sensors.length];
		
		for (int i = 0; i < sensors.length; i++) {
			Sensor sensor = sensors[i];
			// A null sensor slot gives a null reading and null battery entry, which keeps both
			// arrays index-aligned with sensors.
			values[i] = sensor == null ? null : sensor.reading;
			batteryData[i] = sensor == null ? null : sensor.batteryState;
		}
		
		final Date date = new Date();
		final String deviceInfo = ((TabletMeasure)getApplicationContext()).deviceInfo;
		MeasurementRecord rec = new MeasurementRecord(date, sensors, values, batteryData, deviceInfo);
		
		SQLiteDatabase db = ((TabletMeasure)getApplicationContext()).database.helper.getWritableDatabase();
		
		ContentValues cv = new ContentValues(2);
		cv.put("date", date.getTime());
		cv.put("data", rec.toJson().toString());
		db.insert("SavedValue", null, cv);
		
		refreshButtonBar();
		ExportUtils.showMessage(this, getString(R.string.main_data_saved), Toast.LENGTH_SHORT, true);
	}
	
	/**
	 * Holds a measurement for the dataset entry named by the measure page's "i" argument and pops
	 * back; onBackStackChanged writes it when the dataset page returns. The page's
	 * allSensorsMatchType check must pass first; otherwise only a message is shown.
	 */
	public void saveMeasureForDataset() {
		MonitorFragment fragment = (MonitorFragment)getTopmostFragment();
		if (fragment.allSensorsMatchType()) {
			selectedPosition = fragment.getArguments().getInt("i");
			Date date = new Date();
			String deviceInfo = ((TabletMeasure)fragment.getActivity().getApplicationContext()).deviceInfo;
			pendingMeasurement = new MeasurementRecord(date, fragment.sensors, fragment.readings, fragment.batteries, deviceInfo);
			popBackStackIfAny();
		} else {
			ExportUtils.showMessage(this, getString(R.string.measure_wrong_type), Toast.LENGTH_SHORT, false);
		}
	}
	
	/**
	 * Sends the stored registration fields as a GET query in the background, then records in
	 * register_sent whether the request succeeded. Nothing happens when no e-mail address is
	 * stored.
	 */
	public void sendRegistrationData() {
		String emailAddress = preferences.getString("register_email_address", null);
		if (emailAddress != null) {
			String lastName = preferences.getString("register_last_name", null);
			String firstName = preferences.getString("register_first_name", null);
			String companyName = preferences.getString("register_company_name", null);
			String address = preferences.getString("register_address", null);
			String city = preferences.getString("register_city", null);
			String country = preferences.getString("register_country", null);
			String phoneNumber = preferences.getString("register_phone_number", null);
			
			try {
				// The "register_url" setting points the request elsewhere.
				String url = preferences.getString("register_url", "https://registration.example/tablet_measure/tablet_measure.php");
				// The e-mail address comes first after "?", and each later field is appended with
				// "&". String values are URL-encoded, while the SDK level is appended as a plain
				// number.
				url += "?email_address=" + URLEncoder.encode(emailAddress, "UTF-8");
				
				// App version and device fields are added only when the package info is found. If
				// the lookup fails they are all left out, and the request still goes out.
				try {
					PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
					url += "&app_version=" + URLEncoder.encode(pi.versionName + " (" + pi.versionCode + ")", "UTF-8");
					url += "&build_display=" + URLEncoder.encode(Build.DISPLAY);
					url += "&build_model=" + URLEncoder.encode(Build.MODEL);
					url += "&build_brand=" + URLEncoder.encode(Build.BRAND);
					url += "&build_manufacturer=" + URLEncoder.encode(Build.MANUFACTURER);
					url += "&build_product=" + URLEncoder.encode(Build.PRODUCT);
					url += "&build_device=" + URLEncoder.encode(Build.DEVICE);
					url += "&build_version_release=" + URLEncoder.encode(Build.VERSION.RELEASE);
					url += "&build_version_sdkint=" + Build.VERSION.SDK_INT;
					url += "&os_version=" + URLEncoder.encode(System.getProperty("os.version"));
				} catch (PackageManager.NameNotFoundException e) {
				}
				
				// Optional fields are sent only when stored and non-empty, so a blank city sends
				// no city parameter.
				if (lastName != null && !"".equals(lastName)) {
					url += "&last_name=" + URLEncoder.encode(lastName, "UTF-8");
				}
				
				if (firstName != null && !"".equals(firstName)) {
					url += "&first_name=" + URLEncoder.encode(firstName, "UTF-8");
				}
				
				if (companyName != null && !"".equals(companyName)) {
					url += "&company_name=" + URLEncoder.encode(companyName, "UTF-8");
				}
				
				if (address != null && !"".equals(address)) {
					url += "&address=" + URLEncoder.encode(address, "UTF-8");
				}
				
				if (city != null && !"".equals(city)) {
					url += "&city=" + URLEncoder.encode(city, "UTF-8");
				}
				
				if (country != null && !"".equals(country)) {
					url += "&country=" + URLEncoder.encode(country, "UTF-8");
				}
				
				if (phoneNumber != null && !"".equals(phoneNumber)) {
					url += "&phone_number=" + URLEncoder.encode(phoneNumber, "UTF-8");
				}
				
				final String requestUrl = url;
				
				new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Void... params) {
						InputStream is = null;
						try {
							URL url = new URL(requestUrl);
							URLConnection connection = url.openConnection();
							is = connection.getInputStream();
							
							// The response body is read to the end and discarded; reaching the end
							// without an exception counts as success.
							while (is.read() != -1 ) {
							}
							
							return Boolean.TRUE;
						} catch (Exception e) {
							e.printStackTrace();
							return Boolean.FALSE;
						} finally {
							if (is != null) {
								try { is.close(); } catch (IOException e) {}
							}
						}
					}
					
					@Override
					protected void onPostExecute(Boolean result) {
						// A failed request stores false, so onCreate sends the data again on the
						// next start.
						preferences.edit().putBoolean("register_sent", result).commit();
					}
				}.execute((Void)null);
				
			} catch (UnsupportedEncodingException e) {
				// ignore (UTF-8 encoding is always supported)
			}
		}
	}
	
	// fragment callbacks
	
	public void submitRegistration() {
		// Validates the e-mail field, stores every form field in preferences, sends them and makes
		// the monitor page the root. An invalid address keeps the form open, focuses the field and
		// shows the required-fields message.
		RegisterFragment fragment = (RegisterFragment)getTopmostFragment();
		// check for E-mail validity
		final EditText emailEditText = fragment.getView().findViewById(R.id.register_email_address);
		boolean valid = emailEditText.getText().toString().matches("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}$");
		if (!valid) {
			emailEditText.requestFocus();
		}
		
		if (valid) {
			// save provided data in preferences
			View view = fragment.getView();
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("register_email_address", ((EditText)view.findViewById(R.id.register_email_address)).getText().toString());
			editor.putString("register_last_name", ((EditText)view.findViewById(R.id.register_last_name)).getText().toString());
			editor.putString("register_first_name", ((EditText)view.findViewById(R.id.register_first_name)).getText().toString());
			editor.putString("register_company_name", ((EditText)view.findViewById(R.id.register_company_name)).getText().toString());
			editor.putString("register_address", ((EditText)view.findViewById(R.id.register_address)).getText().toString());
			editor.putString("register_city", ((EditText)view.findViewById(R.id.register_city)).getText().toString());
			editor.putString("register_country", ((EditText)view.findViewById(R.id.register_country)).getText().toString());
			editor.putString("register_phone_number", ((EditText)view.findViewById(R.id.register_phone_number)).getText().toString());
			editor.commit();
			
			// send registration data
			sendRegistrationData();
			
			// thank you and remove form fragment
			showFragment(new MonitorFragment2(), true);
			// The monitor page is shown as root, so Back from it asks to quit rather than
			// returning to the form.
			Toast.makeText(this, R.string.main_register_thank_you, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.main_register_required_fields, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void editCampaign(int campaignId) {
		showFragment(CampaignFragment.newInstance(campaignId), false);
	}
	
	@Override
	public void exportCampaignPoints(int campaignId) {
		new SendCampaignTask(this, campaignId).execute((Void)null);
	}
	
	@Override
	public void copyCampaign(int campaignId) {
		// create a campaign that has the same points but a copy of the background file
		((TabletMeasure)getApplicationContext()).database.getCampaign(campaignId);
		// Copies the source campaign's background file into a fresh file. It then inserts a
		// campaign with a default name, that file and the same background matrix, copies every
		// point into it, and opens it in mode 2.
		CampaignDatabase database = ((TabletMeasure)getApplicationContext()).database;
		Campaign c = database.getCampaign(campaignId);
		File destFile = Campaign.createBackgroundFile(this);
		
		InputStream is = null;
		OutputStream os = null;
		
		try {
			is = new FileInputStream(c.backgroundFilename);
			os = new FileOutputStream(destFile);
			
			byte[] tmp = new byte[4096];
			
			// Streams the background in chunks of up to 4096 bytes until read returns a count of 0
			// or less.
			for (;;) {
				int r = is.read(tmp, 0, 4096);
				if (r <= 0) {
					break;
				} else {
					os.write(tmp, 0, r);
				}
			}
		} catch (IOException e) {
			// A failed copy deletes the partial file and creates no campaign.
			destFile.delete();
			return;
		} finally {
			if (is != null) {
				try { is.close(); } catch (IOException e1) {}
			}
			if (os != null) {
				try { os.close(); } catch (IOException e1) {}
			}
		}
		
		Campaign newCampaign = database.insertCampaign(CampaignFragment.defaultName(this), new Date(), destFile.getAbsolutePath(), c.backgroundTransform);
		
		ArrayList<CampaignPoint> points = database.getCampaignPoints(campaignId);
		
		// Each point is copied with its type, position and data, under the new campaign's id.
		for (CampaignPoint cp : points) {
			database.insertCampaignPoint(newCampaign.id, cp.type, cp.posX, cp.posY, cp.data);
		}
		
		CampaignFragment campaignFragment = new CampaignFragment();
		Bundle b = new Bundle(1);
		b.putInt("i", newCampaign.id);
		campaignFragment.setArguments(b);
		campaignFragment.mode = 2;
		showFragment(campaignFragment, false);
	}
	
	/**
	 * Memo type 1 opens the text page; every other type opens the audio page. Pages opened from
	 * the memo list get false as newInstance's second argument, where openMemo and
	 * onMemoTypeSelected pass true.
	 */
	@Override
	public void onMemoSelected(int memoId) {
		Memo memo = ((TabletMeasure)getApplicationContext()).database.getMemo(memoId);
		
		// type 1 is a text memo
		if (memo.type == 1) {
			showFragment(MemoTextFragment.newInstance(memo, false), false);
		} else {
			showFragment(MemoAudioFragment.newInstance(memo, false), false);
		}
	}
	
	/**
	 * Deletes each memo checked on the list page, then refreshes the list. The confirm dialog that
	 * leads here is shown only when onButtonClick found at least one checked memo.
	 */
	@Override
	public void deleteSelectedMemos() {
		CampaignDatabase database = ((TabletMeasure)getApplicationContext()).database;
		MemoListFragment fragment = (MemoListFragment)getTopmostFragment();
		
		for (Integer id : fragment.getCheckedIds()) {
			database.deleteMemo(id);
		}
		fragment.refreshList();
	}
	
	@Override
	public void deleteSelectedDatasets() {
		CampaignDatabase database = ((TabletMeasure)getApplicationContext()).database;
		DatasetListFragment fragment = (DatasetListFragment)getTopmostFragment();
		ArrayList<Integer> selectedCampaignIds = fragment.selectedCampaignIds;
		ArrayList<Integer> selectedDatasetIds = fragment.selectedDatasetIds;
		
		// Datasets are deleted before campaigns, each id with its own database call, and the list
		// is reloaded once at the end.
		for (Integer id : selectedDatasetIds) {
			database.deleteCampaignDataset(id);
		}
		
		for (Integer id : selectedCampaignIds) {
			database.deleteCampaign(id);
		}

		fragment.reload();
	}
	
	/**
	 * Submitting from the name field saves the audio memo and closes the page.
	 */
	@Override
	public void onNameSubmitted() {
		saveMemoAudioRecord(true);
	}
	
	@Override
	public void onContentSubmitted() {
		saveMemoText(true);
	}
	
	/**
	 * Adds a listener and, when the service is bound, immediately replays each sensor's state
	 * (with DISCONNECTED as the previous state), reading and battery data. A new page thus starts
	 * with current values instead of waiting for the next event.
	 */
	public void addSensorListener(SensorService.SensorListener listener) {
		listeners.add(listener);
		if (sensorService != null) {
			Sensor[] sensors = sensorService.sensors;
			for (int i=0; i<sensors.length; i++) {
				Sensor sensor = sensors[i];
				listener.onSensorStateChanged(sensor, Sensor.ConnectionState.DISCONNECTED);
				listener.onValueChanged(i, sensor.reading);
				listener.onSensorInfo(i, sensor.batteryState);
			}
		}
	}
	
	// activity result
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1: picture taken with the camera, 2: image picked from the gallery
		if (requestCode != 1 && requestCode != 2) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		
		// Only request codes 1 (camera, from onPrimarySource) and 2 (gallery, from
		// onSecondarySource) are handled here; other codes go to the superclass, and a result
		// other than RESULT_OK is ignored.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		
		Page topmost = getTopmostFragment();
		File destFile;
		
		// From the list page the image starts a new campaign in a new file. Otherwise it
		// overwrites the open campaign's background file and resets its transform to the identity
		// matrix.
		if (topmost instanceof DatasetListFragment) {
			// we will create a new campaign from this image
			destFile = Campaign.createBackgroundFile(this);
		} else {
			Campaign campaign = ((CampaignFragment)topmost).campaign;
			campaign.backgroundTransform = new Matrix();
			destFile = new File(campaign.backgroundFilename);
		}

		InputStream is = null;
		OutputStream os = null;

		try {
			os = new FileOutputStream(destFile);
			
			Uri uri;
			// A picked image is read from the returned URI. A camera picture is read back from the
			// same FileProvider URI that was given to the camera as EXTRA_OUTPUT.
			if (requestCode == 2) {
				uri = data.getData();
			} else {
				File cameraDir = new File(getExternalCacheDir(), "camera");
				uri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", cameraDir);
			}
			
			is = getContentResolver().openInputStream(uri);
			
			byte[] tmp = new byte[4096];
			
			for (;;) {
				int r = is.read(tmp);
				if (r <= 0) {
					break;
				} else {
					os.write(tmp, 0, r);
				}
			}

			if (requestCode == 1) {
				// delete temp picture
				File cameraDir = new File(getExternalCacheDir(), "camera");
				cameraDir.delete();
			}
			
			// The list page opens a campaign page built from the copied image. An open campaign
			// page instead shows its progress view, loads the image with PdfImageTask and switches
			// to mode 1.
			if (topmost instanceof DatasetListFragment) {
				showFragment(CampaignFragment.newInstanceFromImage(this, destFile), false);
			} else {
				CampaignFragment fragment = (CampaignFragment)getTopmostFragment();
				fragment.placeholderView.setVisibility(View.GONE);
				fragment.progressView.setVisibility(View.VISIBLE);
				new PdfImageTask(fragment).execute((Void)null);
				fragment.mode = 1;
				fragment.applyMode();
				refreshButtonBar();
			}
		} catch (IOException e) {
			// On a read or write failure the destination file is deleted and the page does not
			// change.
			e.printStackTrace();
			destFile.delete();
		} finally {
			if (os != null) {
				try { os.close(); } catch (Exception e1) {}
			}
			if (is != null) {
				try { is.close(); } catch (Exception e1) {}
			}
		}
	}
	
	/**
	 * Deletes every SavedValue row and reloads the history page; the monitor save label shows 0
	 * the next time it is built.
	 */
	@Override
	public void onResetConfirmed() {
		((TabletMeasure)getApplicationContext()).database.helper.getWritableDatabase().execSQL("delete from SavedValue");
		((DataHistoryFragment)getTopmostFragment()).reload();
	}
	
	@Override
	public void exportDataHistory(String fileName) {
		// Slashes become underscores so the name stays a single file in the files directory:
		// "a/b.csv" becomes "a_b.csv".
		fileName = fileName.replace('/', '_');

		CampaignDatabase campaignDatabase = ((TabletMeasure)getApplicationContext()).database;
		ArrayList<MeasurementRecord> data = campaignDatabase.getSavedValues();
		
		// status stays false if the file cannot be opened; otherwise it takes whatever writeCsv
		// returns.
		boolean status = false;
		File dest = new File(getFilesDir(), fileName);
		
		FileOutputStream os = null;

		try {
			os = new FileOutputStream(dest);
			status = ExportUtils.writeCsv(this, data, os);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (os != null) {
				try { os.close(); } catch (IOException e1) {}
			}
		}
		
		if (!status) {
			ExportUtils.showMessage(this, getString(R.string.main_data_history_export_failed), Toast.LENGTH_SHORT, false);
		} else {
			Intent intent = new Intent(Intent.ACTION_SEND);
			// The file is shared through the app's own provider under "/data_history/" plus the
			// file name, which must match the name written above.
			Uri contentUri = Uri.parse(com.belnebex.android.tabletmeasure.service.FileProvider.contentUri + "/data_history/" + fileName);
			
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.main_data_history_export_share_subject));
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.main_data_history_export_share_text));
			intent.putExtra(Intent.EXTRA_STREAM, contentUri);
			intent.setType("text/csv");
			startActivity(Intent.createChooser(intent, getString(R.string.main_data_history_export_share_selector)));
		}
	}
	
	@Override
	public void exportCampaignDataset(String fileName, int campaignId) {
		// Same slash replacement as in exportDataHistory. The export itself runs in
		// DatasetExportTask against the dataset page currently on top.
		fileName = fileName.replace('/', '_');

		final CampaignDatasetFragment fragment = (CampaignDatasetFragment)getTopmostFragment();
		new DatasetExportTask(this, fragment, campaignId, fileName).execute((Void)null);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// campaign dataset editing 
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void showCampaignData(final int position) {
		// Shows the details dialog for the entry at position, passing its data as a JSON string
		// under "d".
		CampaignDatasetFragment fragment = (CampaignDatasetFragment)getTopmostFragment();
		
		CampaignData cd = fragment.dataFor(position);
		JSONObject data = cd.data;
		boolean canEdit = true;
		
		// An entry stays editable only while it has no data, or while both sensor readings in its
		// record are null. Once either sensor has a reading, the dialog opens read-only through
		// "ro".
		if (data != null) {
			MeasurementRecord record = MeasurementRecord.fromJson(data);
			SensorReading[] readings = record.readings;
			boolean hasSensorData1 = readings[0] != null;
			boolean hasSensorData2 = readings[1] != null;
			canEdit = !hasSensorData1 && !hasSensorData2;
		}
		
		CampaignDataDetailsFragment dialog = (CampaignDataDetailsFragment)Fragment.instantiate(this, CampaignDataDetailsFragment.class.getName());
		Bundle bundle = new Bundle(1);
		bundle.putInt("p", position);
		bundle.putString("d", ExportUtils.toJsonString(data));
		bundle.putBoolean("ro", !canEdit);
		dialog.setArguments(bundle);
		dialog.show(getFragmentManager(), "campaign_data_details");
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// select sensor fragment 
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onSensorDeviceSelected(int sensorId, BluetoothDevice device) {
		// A chosen device is assigned only to a disconnected sensor, and then the picker closes.
		// In any other state the choice is ignored and the picker stays open.
		if (sensorService.sensors[sensorId].state == Sensor.ConnectionState.DISCONNECTED) {
			sensorService.setSensorDevice(sensorId, device.getAddress());
			popBackStackIfAny();
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// helpers 
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	public Page getTopmostFragment() {
		// Returns the fragment tagged "topmost" by showFragment, or null when none is attached.
		// Callers cast the result to the page type they expect.
		return (Page)getFragmentManager().findFragmentByTag("topmost");
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// memos 
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	public void shareMemo(Memo memo) {
		// Audio memos are shared as an audio/3gpp stream through the app's provider path
		// "/memo/audio/" plus the memo id. Other memos are sent as plain text from their data
		// field.
		Intent intent = new Intent(Intent.ACTION_SEND);
		
		intent.putExtra(Intent.EXTRA_SUBJECT, memo.name);
		
		// type 2 is an audio memo
		if (memo.type == 2) {
			Uri contentUri = Uri.parse(com.belnebex.android.tabletmeasure.service.FileProvider.contentUri + "/memo/audio/" + memo.id);
			intent.putExtra(Intent.EXTRA_STREAM, contentUri);
			
			intent.setType("audio/3gpp");
		} else {
			intent.putExtra(Intent.EXTRA_TEXT, memo.data);
			intent.setType("text/plain");
		}
		
		startActivity(Intent.createChooser(intent, getString(R.string.main_memo_export_share_selector)));
	}
	
	/**
	 * Creates a text memo (type 1) when the page has no "id" argument; otherwise it updates that
	 * memo's date, name and text. The memo is returned so callers can share it. With
	 * closeFragment, the page is popped and a saved message is shown.
	 */
	public Memo saveMemoText(boolean closeFragment) {
		MemoTextFragment fragment = (MemoTextFragment)getTopmostFragment();
		final CampaignDatabase database = ((TabletMeasure)getApplicationContext()).database;
		Bundle bundle = fragment.getArguments();
		final Integer memoId = bundle != null && bundle.containsKey("id") ? bundle.getInt("id") : null;
		Memo memo;
		
		if (memoId == null) {
			memo = new Memo(0, new Date(), 1, fragment.getMemoName(), fragment.contentEdit.getText().toString());
			database.insertMemo(memo);
		} else {
			memo = database.getMemo(memoId);
			memo.date = new Date();
			memo.name = fragment.getMemoName();
			memo.data = fragment.contentEdit.getText().toString();
			database.updateMemo(memo);
		}
		
		// With a true "c" argument, the memo id is kept in pendingMemoId so onBackStackChanged can
		// link it to the dataset entry at selectedPosition.
		if (fragment.getArguments().getBoolean("c")) {
			pendingMemoId = memo.id;
		}
		
		if (closeFragment) {
			popBackStackIfAny();
			ExportUtils.showMessage(this, getString(R.string.main_memo_text_saved), Toast.LENGTH_SHORT, false);
		}
		
		return memo;
	}
	
	/**
	 * Saves the audio page as a type 2 memo whose data is the recording's path. The pending
	 * recording is moved into the memo directory under the current time in milliseconds, so each
	 * save gets a new file name.
	 */
	public Memo saveMemoAudioRecord(boolean closeFragment) {
		MemoAudioFragment fragment = (MemoAudioFragment)getTopmostFragment();
		final CampaignDatabase database = ((TabletMeasure)getApplicationContext()).database;
		final String pendingPath = fragment.pendingPath;
		Bundle bundle = fragment.getArguments();
		final Integer memoId = bundle != null && bundle.containsKey("id") ? bundle.getInt("id") : null;
		Memo memo;
		
		if (memoId == null) {
			// A new memo needs a recording.
			if (pendingPath == null) {
				ExportUtils.showMessage(this, R.string.main_memo_audio_nothing_recorded);
				return null;
			}
			File file = new File(fragment.getMemoDir(), String.valueOf(new Date().getTime()));
			new File(pendingPath).renameTo(file);
			memo = new Memo(0, new Date(), 2, fragment.getMemoName(), file.getAbsolutePath());
			database.insertMemo(memo);
		} else {
			memo = database.getMemo(memoId);
			memo.date = new Date();
			memo.name = fragment.getMemoName();
			
			if (pendingPath != null) {
				// a new recording replaces the previous file
				File file = new File(fragment.getMemoDir(), String.valueOf(new Date().getTime()));
				new File(pendingPath).renameTo(file);
				// When a new recording replaces an existing memo's audio, the previous file is
				// deleted after the move and the memo points at the new path. Without a new
				// recording, only the date and name change.
				new File(memo.data).delete();
				
				memo.data = file.getAbsolutePath();
			}
			
			database.updateMemo(memo);
		}
		
		// Same handling of the memo id as in saveMemoText, for memos opened for a dataset entry.
		if (fragment.getArguments().getBoolean("c")) {
			pendingMemoId = memo.id;
		}
		
		if (closeFragment) {
			popBackStackIfAny();
			ExportUtils.showMessage(this, getString(R.string.main_memo_audio_saved), Toast.LENGTH_SHORT, false);
		}
		
		return memo;
	}
	
	/**
	 * The dialog's name is written into the page's name field first, because both save methods
	 * read the name back through getMemoName.
	 */
	@Override
	public void onMemoSaved(String name, boolean isText) {
		if (isText) {
			MemoTextFragment fragment = (MemoTextFragment)getTopmostFragment();
			fragment.nameEdit.setText(name);
			saveMemoText(true);
		} else {
			MemoAudioFragment fragment = (MemoAudioFragment)getTopmostFragment();
			fragment.nameEdit.setText(name);
			saveMemoAudioRecord(true);
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// registration fragment 
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onPhoneNumberSubmitted() {
		submitRegistration();
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// select sensor type dialog
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void showSelectSensorType(float x, float y) {
		// The tapped position travels through the type dialog as "x" and "y" and comes back in
		// onSensorTypeSelected.
		SensorTypeDialog dialog = (SensorTypeDialog)Fragment.instantiate(this, SensorTypeDialog.class.getName());
		Bundle b = new Bundle(2);
		b.putFloat("x", x);
		b.putFloat("y", y);
		dialog.setArguments(b);
		dialog.show(getFragmentManager(), "select_sensor_type");
	}
	
	/**
	 * A bundle with x and y but no "campaign_point_id" tells onPointSave to insert a new point.
	 */
	@Override
	public void onSensorTypeSelected(Sensor.SensorType type, float x, float y) {
		Bundle bundle = new Bundle(2);
		bundle.putFloat("x", x);
		bundle.putFloat("y", y);
		CampaignPointDetailsFragment.show(this, type, null, bundle);
	}
	
	/**
	 * Opens the details of an existing point. The "campaign_point_id" entry makes onPointSave
	 * update that point instead of inserting one.
	 */
	@Override
	public void showCampaignPointData(int id) {
		CampaignFragment fragment = (CampaignFragment)getTopmostFragment();
		CampaignPoint pt = fragment.pointFor(id);
		Bundle bundle = new Bundle(1);
		bundle.putInt("campaign_point_id", id);
		CampaignPointDetailsFragment.show(this, pt.type, pt.data, bundle);
	}
	
	@Override
	public void showSelectCampaignPointAction(int pointId) {
		SelectPointActionDialogFragment dialog = (SelectPointActionDialogFragment)Fragment.instantiate(this, SelectPointActionDialogFragment.class.getName());
		Bundle bundle = new Bundle(1);
		bundle.putInt("i", pointId);
		dialog.setArguments(bundle);
		dialog.show(getFragmentManager(), "select_campaign_point_action");
	}
	
	@Override
	public void onFirstAction(int pointId) {
		CampaignFragment fragment = (CampaignFragment)getTopmostFragment();
		CampaignPoint pt = fragment.pointFor(pointId);
		Bundle bundle = new Bundle(1);
		bundle.putInt("campaign_point_id", pointId);
		CampaignPointDetailsFragment.show(this, pt.type, pt.data, bundle);
	}
	
	/**
	 * Marks the point as selected with an action pending, runs the campaign page's action
	 * runnable, then redraws the points.
	 */
	@Override
	public void onSecondAction(int pointId) {
		CampaignFragment fragment = (CampaignFragment)getTopmostFragment();
		fragment.selectedPointId = pointId;
		fragment.actionPending = true;
		fragment.actionRunnable.run();
		fragment.refreshPoints();
	}
	
	/**
	 * Removes the point from the page's list and from the database. The loop breaks right after
	 * the removal, so the enhanced for loop does not go on over a changed list.
	 */
	@Override
	public void onThirdAction(int pointId) {
		CampaignFragment fragment = (CampaignFragment)getTopmostFragment();
		for (CampaignPoint pt : fragment.points) {
			if (pt.id == pointId) {
				fragment.points.remove(pt);
				
				CampaignDatabase database = TabletMeasure.getDatabase(fragment.getActivity());
				database.deleteCampaignPoint(pointId);
				
				fragment.updateHint();
				fragment.refreshPoints();
				break;
			}
		}
	}
	
	@Override
	public void onPointSave(Sensor.SensorType type, JSONObject data, Bundle bundle) {
		// An existing point only has its data changed in memory here; the change reaches the
		// database when the campaign is saved or left with Back. A new point is inserted at once
		// with its type, position and data, then added to the page.
		if (bundle.containsKey("campaign_point_id")) {
			int pointId = bundle.getInt("campaign_point_id");
			CampaignFragment fragment = (CampaignFragment)getTopmostFragment();
			
			for (CampaignPoint pt : fragment.points) {
				if (pt.id == pointId) {
					pt.data = data;
					fragment.updateHint();
					fragment.refreshPoints();
					break;
				}
			}
		} else {
			float x = bundle.getFloat("x");
			float y = bundle.getFloat("y");
			
			CampaignFragment fragment = (CampaignFragment)getTopmostFragment();
			CampaignPoint point = TabletMeasure.getDatabase(fragment.getActivity()).insertCampaignPoint(fragment.campaign.id, type, x, y, data);
			fragment.points.add(point);
			
			fragment.updateHint();
			fragment.refreshPoints();
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// sensor settings 
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onSensorSettingChanged(int sensorId, int color, boolean ledDisabled) {
		// Applies a changed LED setting to the live connection at once. When the sensor has no
		// connection nothing is updated, and onSensorStateChanged applies the stored setting on
		// the next connection.
		ConnectionListener connection = sensorService.connections[sensorId];
		if (connection != null) {
			connection.setLedColor(color, ledDisabled);
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// shared prefs listener 
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Any key change reloads all sensor preferences and the unit label, including changes to
		// registration or first-run keys.
		loadSensorPreferences();
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// select image source dialog 
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onPrimarySource() {
		// Without any camera, a message is shown. Otherwise the camera app writes its picture to
		// the "camera" file in the external cache, which onActivityResult reads back and then
		// deletes.
		PackageManager pm = getPackageManager();
		if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
			// create a temporary file to give to the camera application
			File cameraDir = new File(getExternalCacheDir(), "camera");
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", cameraDir));
			startActivityForResult(intent, 1);
		} else {
			ExportUtils.showMessage(this, getString(R.string.main_no_camera), Toast.LENGTH_SHORT, false);
		}
	}
	
	@Override
	public void onSecondarySource() {
		// Any openable image can be picked; the result arrives in onActivityResult with request
		// code 2.
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(Intent.createChooser(intent, getString(R.string.main_pick_image)), 2);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// image actions dialog 
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onPrimaryAction() {
		// Choosing a new background reopens the image source dialog.
		ImageSourceDialog dialog = (ImageSourceDialog)ImageSourceDialog.instantiate(this, ImageSourceDialog.class.getName());
		dialog.show(getFragmentManager(), "select_image_source");
	}
	
	@Override
	public void onSecondaryAction() {
		// The other image action switches the campaign page to mode 1, where the bar shows only
		// the done button.
		CampaignFragment fragment = (CampaignFragment)getTopmostFragment();
		fragment.mode = 1;
		fragment.applyMode();
		refreshButtonBar();
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// save campaign dialog 
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onCampaignNameSaved(String name) {
		// Saves the campaign under the given name the same way Back does on the campaign page,
		// including the date, the background matrix and every point, then closes the page.
		CampaignFragment fragment = (CampaignFragment)getTopmostFragment();
		Campaign c = fragment.campaign;
		c.name = name;
		c.date = new Date();
		c.backgroundTransform = fragment.backgroundView.getImageMatrix();
		
		CampaignDatabase database = ((TabletMeasure)getApplicationContext()).database;
		database.updateCampaign(c);
		
		for (final CampaignPoint pt : fragment.points) {
			database.updateCampaignPoint(pt);
		}
		
		popBackStackIfAny();
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// save campaign dataset dialog 
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onDatasetNameSaved(String name) {
		// Stores the new name and the current time on the dataset object, then writes both columns
		// straight into the CampaignDataset row for its id before closing the page.
		CampaignDatasetFragment fragment = (CampaignDatasetFragment)getTopmostFragment();
		CampaignDataset dataset = fragment.dataset;
		dataset.name = name;
		dataset.date = new Date();
		
		SQLiteDatabase sqlDb = ((TabletMeasure)getApplicationContext()).database.helper.getWritableDatabase();
		
		ContentValues cv = new ContentValues(2);
		cv.put("name", dataset.name);
		cv.put("date", dataset.date.getTime());
		
		sqlDb.update("CampaignDataset", cv, "id=?", CampaignDatabase.idArgs(dataset.id));
		
		popBackStackIfAny();
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// date selection 
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void pickStartDate(Date startDate) {
		// Tag 0 marks the start date and tag 1 the end date; onDateTimeSet branches on it.
		DateTimePickerDialog.show(this, startDate, 0);
	}
	
	@Override
	public void pickEndDate(Date endDate) {
		DateTimePickerDialog.show(this, endDate, 1);
	}
	
	/**
	 * Tag 0 sets the start date, checks the start-at option and unchecks start-now. Any other tag
	 * does the same for the end date, unchecking the end-count option.
	 */
	@Override
	public void onDateTimeSet(Date date, int tag) {
		DataRecorderFragment fragment = (DataRecorderFragment)getTopmostFragment();
		if (tag == 0) {
			fragment.startDate = date;
			fragment.startAtRadio.setChecked(true);
			fragment.startAtDateButton.setText(fragment.dateFormat.format(fragment.startDate));
			fragment.startNowRadio.setChecked(false);
		} else {
			fragment.endDate = date;
			fragment.endAtRadio.setChecked(true);
			fragment.endAtDateButton.setText(fragment.dateFormat.format(fragment.endDate));
			fragment.endCountRadio.setChecked(false);
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// memo type dialog 
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onMemoTypeSelected(boolean isAudio) {
		// Opens an empty memo page of the chosen kind with true as newInstance's second argument,
		// the same value openMemo passes for an existing memo of a dataset entry.
		Fragment fragment = isAudio
				? MemoAudioFragment.newInstance(null, true)
				: MemoTextFragment.newInstance(null, true);
		showFragment(fragment, false);
	}
}
