/*
 * One measurement snapshot: a date, a software version, and three parallel arrays of per-position
 * sensor, reading and battery data, any slot of which may be null. toJson and fromJson convert to
 * and from a JSON object with date, sw_version, num_values and a values object keyed by the
 * position index as a string. Positions with no sensor are left out of values on write and come
 * back as null slots on read.
 */
package app.data;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class MeasurementRecord {

    public final Date date;
    public final Sensor[] sensors; // indexed by position, entries can be none
    public final SensorReading[] readings; // indexed by position, entries can be none
    public final BatteryData[] batteryReadings; // indexed by position, entries can be none
    public final String swVersion;

    public MeasurementRecord(Date date, Sensor[] sensors, SensorReading[] readings,
                             BatteryData []batteryReadings, String swVersion)
    {
        this.date = date;
        this.sensors = sensors;
        this.readings = readings;
        this.batteryReadings = batteryReadings;
        this.swVersion = swVersion;
    }

    /**
     * Returns null for null input or for any JSONException, such as a missing required key, after
     * printing the stack trace; IllegalArgumentException from an unknown enum or strap name
     * propagates to the caller.
     */
    public static MeasurementRecord fromJson(JSONObject json) {
        if (json == null)
            return null;

        try {

            Date date = new Date(json.getLong("date"));
            String swVersion = json.getString("sw_version");
            JSONObject values = json.getJSONObject("values");
            // num_values sets the array length: num_values 3 with only key 1 present in values
            // gives arrays of length 3 with slots 0 and 2 null.
            int numValues = json.getInt("num_values");

            Sensor[] sensors = new Sensor[numValues];
            SensorReading[] readings = new SensorReading[numValues];
            BatteryData[] battery = new BatteryData[numValues];

            for (int i=0; i<numValues; i++)
            {
                // A slot that toJson skipped has no entry and stays null.
                JSONObject value = values.optJSONObject(String.valueOf(i));
                if (value == null)
                    continue;

                JSONObject sensorJson = value.getJSONObject("sensor");
                int id = sensorJson.getInt("id");
                Sensor.ConnectionState state = Sensor.ConnectionState.valueOf(sensorJson.getString("state"));
                Sensor.SensorType type = Sensor.SensorType.valueOf(sensorJson.getString("type"));
                Sensor sensor = new Sensor(id, state, type);
                // address is optional, unlike the other sensor fields, which throw JSONException
                // when missing.
                sensor.address = sensorJson.optString("address");
                sensor.strapType = StrapType.strapTypeFromName(sensorJson.getString("strap_type"));
                sensor.batteryType = BatteryType.valueOf(sensorJson.getString("battery_type"));
                // A record with s_hw_version must also carry s_sw_version and s_sw_revision; if
                // either is missing, the whole record parses to null.
                if (sensorJson.has("s_hw_version")) {
                    sensor.sHwVersion = sensorJson.getString("s_hw_version");
                    sensor.sSwVersion = sensorJson.getString("s_sw_version");
                    sensor.sSwRevision = sensorJson.getString("s_sw_revision");
                } else {
                    // older records only carry a single "version" field
                    sensor.sHwVersion = sensorJson.getString("version");
                    sensor.sSwVersion = "";
                    sensor.sSwRevision = "";
                }
                sensors[i] = sensor;

                // Reading and battery sub-objects are optional per slot; when absent, that slot
                // stays null while the sensor is still set.
                if (value.has("sensor_data")) {
                    JSONObject readingJson = value.getJSONObject("sensor_data");
                    SensorReading.ReadingStatus status = SensorReading.ReadingStatus.valueOf(readingJson.getString("state"));
                    double readingValue = readingJson.getDouble("value");
                    readings[i] = new SensorReading(status, readingValue);
                }

                if (value.has("battery_data")) {
                    JSONObject batteryJson = value.getJSONObject("battery_data");
                    double voltage = batteryJson.getDouble("voltage");
                    battery[i] = new BatteryData(voltage);
                }
            }

            return new MeasurementRecord(date, sensors, readings, battery, swVersion);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * num_values is sensors.length, so trailing null slots still count toward the array size on
     * read; readings and batteryReadings are indexed by the same positions and must be at least as
     * long.
     */
    public final JSONObject toJson() {
        JSONObject root = new JSONObject();
        try {
            root.put("date", date.getTime());
            root.put("sw_version", swVersion);
            root.put("num_values", sensors.length);
            JSONObject values = new JSONObject();

            for (int i=0; i<sensors.length; i++) {
                Sensor sensor = sensors[i];
                if (sensor == null) {
                    continue;
                }
                SensorReading reading = readings[i];
                BatteryData battery = batteryReadings[i];
                JSONObject value = new JSONObject();

                JSONObject sensorJson = new JSONObject();
                sensorJson.put("id", sensor.id);
                sensorJson.put("type", sensor.type.toString());
                sensorJson.put("address", sensor.address);
                sensorJson.put("state", sensor.state.toString());

                // A strap code other than SENS27 or SENS46 makes strapTypeName throw a
                // NullPointerException, which the JSONException handler does not catch.
                sensorJson.put("strap_type", StrapType.strapTypeName(sensor.strapType));
                sensorJson.put("battery_type", sensor.batteryType.toString());

                // The split version fields are always written, so a record read from the older
                // single version field is saved in the newer layout, with the hardware version
                // holding the old value.
                sensorJson.put("s_hw_version", sensor.sHwVersion);
                sensorJson.put("s_sw_version", sensor.sSwVersion);
                sensorJson.put("s_sw_revision", sensor.sSwRevision);

                value.put("sensor", sensorJson);

                if (reading != null) {
                    JSONObject readingJson = new JSONObject();
                    readingJson.put("value", reading.value);
                    // fromJson reads the status back as a string and maps it with valueOf.
                    readingJson.put("state", reading.status);
                    value.put("sensor_data", readingJson);
                }

                if (battery != null) {
                    JSONObject batteryJson = new JSONObject();
                    batteryJson.put("voltage", battery.voltage);
                    value.put("battery_data", batteryJson);
                }

                values.put(String.valueOf(i), value);
            }
            root.put("values", values);
        } catch (JSONException ignored) {
        }
        // After a JSONException, such as one from a non-finite double, the partly built root is
        // still returned, lacking values if the failure came inside the loop.
        return root;
    }
}
