/*
 * Checks that shared data helpers keep their values through storage. A measurement record goes to
 * JSON text and is parsed back. A campaign's background matrix is written to the campaign database
 * and read again. The file provider gives a MIME type for several content URI paths. Each test
 * builds its own input, and Robolectric supplies the Android classes and the application context.
 */
package app.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Matrix;
import android.net.Uri;

import com.belnebex.android.tabletmeasure.service.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import util.ExportUtils;

/**
 * The rules the shared helpers carry: records and matrices stored as text, and the value - 1 maps.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedRulesTest {

	@Test
	public void measurementRecordKeepsSensorsReadingsAndBatteryThroughJson() {
		Sensor sensor = new Sensor(1, Sensor.ConnectionState.CONNECTED, Sensor.SensorType.DIGIMATIC);
		sensor.address = "00:11:22:33:44:55";
		sensor.strapType = StrapType.SENS46;
		sensor.batteryType = BatteryType.ALKALINE;
		sensor.sHwVersion = "hw1";
		sensor.sSwVersion = "sw2";
		sensor.sSwRevision = "DIGIMATIC";
		// Slot 0 of each array is null and slot 1 holds the data, so the round trip must keep
		// array positions and nulls.
		MeasurementRecord record = new MeasurementRecord(new Date(1234567L), new Sensor[] { null, sensor },
				new SensorReading[] { null, new SensorReading(SensorReading.ReadingStatus.OUT, 12.5) },
				new BatteryData[] { null, new BatteryData(1.4) }, "app 1.0");

		// The full round trip goes from object to JSON, JSON to text, text to JSON and JSON to
		// record.
		MeasurementRecord back = MeasurementRecord.fromJson(ExportUtils.parseJson(ExportUtils.toJsonString(record.toJson())));

		assertEquals(1234567L, back.date.getTime());
		assertEquals("app 1.0", back.swVersion);
		assertNull(back.sensors[0]);
		assertEquals(Sensor.SensorType.DIGIMATIC, back.sensors[1].type);
		assertEquals(StrapType.SENS46, back.sensors[1].strapType);
		assertEquals(BatteryType.ALKALINE, back.sensors[1].batteryType);
		assertEquals("00:11:22:33:44:55", back.sensors[1].address);
		assertEquals(SensorReading.ReadingStatus.OUT, back.readings[1].status);
		assertEquals(12.5, back.readings[1].value, 0);
		assertEquals(1.4, back.batteryReadings[1].voltage, 0);
		// Text that cannot be parsed gives null, not an exception.
		assertNull(ExportUtils.parseJson("not json"));
	}

	@Test
	public void campaignMatrixSurvivesTheDatabase() {
		CampaignDatabase db = new CampaignDatabase(RuntimeEnvironment.getApplication());
		Matrix matrix = new Matrix();
		matrix.setScale(1.5f, 2f);
		// All nine values, a scale of 1.5 and 2 and a translation of -30 and 12.25, must come back
		// with zero tolerance.
		matrix.postTranslate(-30f, 12.25f);
		Campaign campaign = db.insertCampaign("c", new Date(), "/tmp/none", matrix);

		float[] expected = new float[9];
		float[] actual = new float[9];
		matrix.getValues(expected);
		db.getCampaign(campaign.id).backgroundTransform.getValues(actual);
		assertArrayEquals(expected, actual, 0f);
		// A campaign stored without a matrix reads back with a null transform, not an identity
		// one.
		assertNull(db.getCampaign(db.insertCampaign("d", new Date(), "/tmp/none", null).id).backgroundTransform);
	}

	@Test
	public void fileCategoriesPickTheirKind() {
		FileProvider provider = new FileProvider();
		Uri base = FileProvider.contentUri;
		assertEquals("audio/3gpp", provider.getType(Uri.parse(base + "/memo/audio/3")));
		assertEquals("text/csv", provider.getType(Uri.parse(base + "/data_history/a.csv")));
		assertEquals("application/zip", provider.getType(Uri.parse(base + "/campaign/a.zip")));
		// The nested campaign/dataset path must also resolve to the zip type.
		assertEquals("application/zip", provider.getType(Uri.parse(base + "/campaign/dataset/a.zip")));
	}
}
