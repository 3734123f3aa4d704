/*
 * Mutable model of one sensor with a fixed id, enums for its type and connection state, and a
 * StrapType int code. Helpers map a device name to a SensorType by comparing it with localized
 * labels, and decide from a Bluetooth device's name or address whether it is supported.
 */
package app.data;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.belnebex.android.tabletmeasure.R;

public final class Sensor {
    public final int id;
    public String address;
    public ConnectionState state;
    public SensorType type;
    public int strapType;
    public BatteryType batteryType;
    public SensorReading reading;
    public BatteryData batteryState;

    public String sHwVersion;
    public String sSwVersion;
    public String sSwRevision;

    public Sensor(int id, ConnectionState state, SensorType type) {
        this.id = id;
        this.state = state;
        this.type = type;
    }

    /**
     * Cuts the name at its first space, then compares the rest with each type's localized label in
     * declaration order; "DIGINIP 0042" matches only if "DIGINIP" equals a label. No match gives
     * UNKNOWN, and a null name throws NullPointerException.
     */
    public static SensorType typeFromName(Context context, String name) {
        for (SensorType type : SensorType.values()) {
            if (name.contains(" ")) {
                name = name.substring(0, name.indexOf(" "));
            }
            if (name.equals(context.getString(type.stringResId))) {
                return type;
            }
        }
        return SensorType.UNKNOWN;
    }

    /**
     * The types of sensor
     */
    public enum SensorType {
        DIGINIP(R.string.sensor_type_diginip),
        DIGINIP32H(R.string.sensor_type_diginip32h),
        NIPXX(R.string.sensor_type_nipxx),
        NIPYY(R.string.sensor_type_nipyy),
        DIGIMATIC(R.string.sensor_type_digimatic),
        UNKNOWN(R.string.sensor_type_unknown);

        public final int stringResId;

        SensorType(int stringResId) {
            this.stringResId = stringResId;
        }
    }

    /**
     * The connection states of a sensor
     */
    public enum ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }

    /**
     * A device qualifies only when both name and address are non-null and either a name prefix
     * matches or the address equals one fixed value.
     */
    public static boolean isSupportedDevice(BluetoothDevice device) {
        if (device == null) {
            return false;
        }
        String name = device.getName();
        String address = device.getAddress();
        return name != null && address != null && (name
                .startsWith("DIGINIP")
                || name.startsWith("TabletMeasure")
                || address.equals("90:21:55:58:FF:10"));
    }

}
