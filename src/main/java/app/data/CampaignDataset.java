package app.data;

import java.util.Date;

/**
 * One round of measurements over the points of a campaign.
 */
public final class CampaignDataset {
	/**
	 * The ids are fixed once built; name and date may be changed in place.
	 */
	public final int id;
	public final int campaignId;
	public String name;
	public Date date;

	public CampaignDataset(int id, int campaignId, String name, Date date) {
		this.id = id;
		this.campaignId = campaignId;
		this.name = name;
		this.date = date;
	}
}
