/*
 * One measurement row of a campaign point: its JSON payload, its time and an optional memo id that
 * is null when no memo is linked.
 */
package app.data;

import java.util.Date;

import org.json.JSONObject;

public final class CampaignData {
	public final int id;
	public final int campaignPointId;
	public Date date;
	public JSONObject data;
	public Integer memoId;

	public CampaignData(int id, int campaignPointId, Date date, JSONObject data, Integer memoId) {
		this.id = id;
		this.campaignPointId = campaignPointId;
		this.date = date;
		this.data = data;
		this.memoId = memoId;
	}
}
