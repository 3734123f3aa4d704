/*
 * A sensor position on a campaign, with its sensor type, x and y coordinates and a JSON payload;
 * only the id and type are fixed.
 */
package app.data;

import org.json.JSONObject;

public final class CampaignPoint {
	public final int id;
	public final Sensor.SensorType type;
	public float posX;
	public float posY;
	public JSONObject data;

	public CampaignPoint(int id, Sensor.SensorType type, float posX, float posY, JSONObject data) {
		this.id = id;
		this.type = type;
		this.posX = posX;
		this.posY = posY;
		this.data = data;
	}
}
