/*
 * Stores campaigns, their points, measurement datasets, data rows, memos and saved values in an
 * SQLite database reached through one open helper. Each readX method turns the cursor's current
 * row into a model object by column position, so it depends on the column order in createTables.
 * The getX methods query a table and run these readers, and the insert and update methods write
 * model fields back through ContentValues. No foreign keys are declared, so deletes cascade by
 * hand: a campaign removes its datasets and points, a dataset removes its data rows and their
 * memos, and an audio memo also removes its recording file.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Matrix;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import util.ExportUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains data about campaigns and the respective measurement data.
 */
public final class CampaignDatabase {

	/**
	 * Every method opens the database through this helper, reads included, by calling
	 * getWritableDatabase; SQLiteOpenHelper keeps that database open and returns it again on later
	 * calls.
	 */
	public final SQLiteOpenHelper helper;

	/**
	 * Constructor.
	 */
	public CampaignDatabase(Context context) {
		// Uses the database file "tm" at schema version 8; raising this number makes existing
		// installs run onUpgrade.
		this.helper = new SQLiteOpenHelper(context, "tm", null, 8) {

			@Override
			public final void onCreate(SQLiteDatabase db) {

				createTables(CampaignDatabase.this, db);
			}

			@Override
			public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				
				// Upgrading from any older version drops all six tables and recreates them empty,
				// so nothing stored before the upgrade is carried over.
				String[] tables = new String[] {
						"SavedValue",
						"Memo",
						"Campaign",
						"CampaignPoint",
						"CampaignDataset",
						"CampaignData" };
				// "if exists" lets the drop succeed when a table was never created under the older
				// schema.
				for (String table : tables) {
					db.execSQL("drop table if exists "+table);
				}
				createTables(CampaignDatabase.this, db);
			}
		};
	}

	/** (Re)Create all tables */
	public static void createTables(CampaignDatabase self, SQLiteDatabase db) {

		// The timestamp is the primary key, so each millisecond can hold only one saved value.
		db.execSQL("create table SavedValue(" +
            "date integer primary key," +
            "data text)");
		db.execSQL("create index "+
						"SavedValueDate on SavedValue(date)");

		// The type column holds the name from MemoType.toName, TEXT or AUDIO, although it is
		// declared integer; SQLite keeps such non-numeric text as text.
		db.execSQL("create table Memo(" +
            "id integer primary key," +
            "date integer," +
            "type integer," +
            "name text," +
            "data text)");

		// background_transform holds the nine matrix values as text, which readCampaign splits and
		// parses back.
		db.execSQL("create table Campaign(" +
						"id integer primary key," +
						"name text," +
						"date integer," +
						"background_filename text," +
						"background_transform text)");
		
		// type holds a SensorType constant name rather than a number; pos_x and pos_y are the
		// point's coordinates.
		db.execSQL("create table CampaignPoint(" +
						"id integer primary key," +
						"campaign_id integer," +
						"type integer," +
						"pos_x real," +
						"pos_y real," +
						"data text)");
		
		db.execSQL("create table CampaignDataset(" +
						"id integer primary key," +
						"campaign_id integer," +
						"name text," +
						"date integer)");
		
		// memo_id stays NULL for a data row without a memo.
		db.execSQL("create table CampaignData(" +
						"id integer primary key," +
						"campaign_dataset_id integer," +
						"campaign_point_id integer," +
						"date integer," +
						"data text," +
						"memo_id integer)");
	}

	/**
	 * Reads columns in CampaignData table order: id, dataset id, point id, date, data, memo id.
	 */
	public static CampaignData readCampaignData(Cursor cursor) {

		int id = cursor.getInt(0);
		// The dataset id is read past but dropped, since CampaignData has no field for it.
		cursor.getInt(1); // campaign dataset id
		int pointId = cursor.getInt(2);
		// Dates are stored as milliseconds since the epoch, as written with Date.getTime by the
		// insert and update methods.
		Date date = new Date(cursor.getLong(3));
		JSONObject data = ExportUtils.parseJson(cursor.getString(4));
		// isNull is checked first so that a NULL column comes back as a null memo id rather than a
		// number.
		Integer memoId = cursor.isNull(5) ? null : cursor.getInt(5);
		return new CampaignData(id, pointId, date, data, memoId);
	}

	public static CampaignDataset readCampaignDataset(Cursor cursor) {

		int id = cursor.getInt(0);
		int campaignId = cursor.getInt(1);
		String name = cursor.getString(2);
		Date date = new Date(cursor.getLong(3));
		return new CampaignDataset(id, campaignId, name, date);
	}

	public static Campaign readCampaign(Cursor cursor) {

		int id = cursor.getInt(0);
		String name = cursor.getString(1);
		Date date = new Date(cursor.getLong(2));
		String backgroundFilename = cursor.getString(3);
		String backgroundTransformString = cursor.getString(4);
		Matrix backgroundTransform;
		// A NULL transform column gives a campaign with no matrix.
		if (backgroundTransformString == null) {
			backgroundTransform = null;
		} else {
			// Expects nine whitespace-separated floats in the order Matrix.setValues takes them;
			// for example "1 0 0 0 1 0 0 0 1" gives the identity matrix. Fewer than nine tokens
			// throw NoSuchElementException, and a token that is not a number throws
			// NumberFormatException.
			StringTokenizer tokenizer = new StringTokenizer(backgroundTransformString);
			float[] values = new float[9];
			for (int i = 0; i < values.length; i++) {
				values[i] = Float.parseFloat(tokenizer.nextToken());
			}
			backgroundTransform = new Matrix();
			backgroundTransform.setValues(values);
		}
        
		return new Campaign(id, name, date, backgroundFilename, backgroundTransform);
	}

	public static CampaignPoint readCampaignPoint(Cursor cursor) {

		int id = cursor.getInt(0);
		// The campaign id is skipped because CampaignPoint does not keep it.
		cursor.getInt(1); // campaign id
		// The type column is looked up by its constant name, matching what the insert and update
		// methods store.
		Sensor.SensorType type = Sensor.SensorType.valueOf(cursor.getString(2));
		float x = cursor.getFloat(3);
		float y = cursor.getFloat(4);
		JSONObject data = ExportUtils.parseJson(cursor.getString(5));
		return new CampaignPoint(id, type, x, y, data);
	}

	public static Memo readMemo(Cursor cursor) {

		int id = cursor.getInt(0);
        Date date = new Date(cursor.getLong(1));
        // fromName turns the stored TEXT or AUDIO back into code 1 or 2 and throws for any other
        // text.
        int type = MemoType.fromName(cursor.getString(2));
        String name = cursor.getString(3);
        String data = cursor.getString(4);
        return new Memo(id, date, type, name, data);
	}

	/**
	 * Wraps one id as the single selection argument for the "id=?" and "..._id=?" where clauses
	 * used throughout.
	 */
	public static String[] idArgs(int id) {

		String[] args = new String[1];
        args[0] = String.valueOf(id);
        return args;
	}

	/**
	 * Rewrites only date, data and memo id; the dataset and point that a row belongs to cannot
	 * change here.
	 */
	public final void updateCampaignData(CampaignData data) {

		SQLiteDatabase db = this.helper.getWritableDatabase();
        ContentValues values = new ContentValues(3);
        values.put("date", data.date.getTime());
        values.put("data", ExportUtils.toJsonString(data.data));
        // A null memoId is written as NULL, which unlinks the memo but leaves its Memo row in
        // place.
        values.put("memo_id", data.memoId);
        // Updates zero rows, with no error, when no row has this id.
        db.update("CampaignData", values, "id=?", idArgs(data.id));
	}

	/**
	 * Writes the type and all mutable point fields; the point's campaign_id is left unchanged.
	 */
	public final void updateCampaignPoint(CampaignPoint point) {

		SQLiteDatabase db = this.helper.getWritableDatabase();
		ContentValues values = new ContentValues(4);
		values.put("type", point.type.toString());
		values.put("pos_x", point.posX);
		values.put("pos_y", point.posY);
		values.put("data", ExportUtils.toJsonString(point.data));
		db.update("CampaignPoint", values, "id=?", idArgs(point.id));
	}

	/**
	 * The type is not written because Memo.type is final, so a memo cannot switch between text and
	 * audio.
	 */
	public final void updateMemo(Memo memo) {

		SQLiteDatabase db = this.helper.getWritableDatabase();
		ContentValues values = new ContentValues(3);
		values.put("date", memo.date.getTime());
		values.put("name", memo.name);
		values.put("data", memo.data);
		db.update("Memo", values, "id=?", idArgs(memo.id));
	}

	public final void insertMemo(Memo memo) {

		SQLiteDatabase db = this.helper.getWritableDatabase();
		ContentValues values = new ContentValues(4);
        values.put("date", memo.date.getTime());
        values.put("type", MemoType.toName(memo.type));
        values.put("name", memo.name);
        values.put("data", memo.data);
        // Stores the new row id back into the passed memo; SQLiteDatabase.insert returns -1 when
        // the row could not be written, and that value then becomes the id.
        memo.id = (int) db.insert("Memo", null, values);
	}

	/**
	 * Writes a new campaign and returns it with the generated row id; the matrix is stored as text
	 * through ExportUtils.matrixToString.
	 */
	public final Campaign insertCampaign(String name, Date date, String backgroundFilename, Matrix backgroundTransform) {

		SQLiteDatabase db = this.helper.getWritableDatabase();
		ContentValues values = new ContentValues(4);
		values.put("name", name);
		values.put("date", date.getTime());
		values.put("background_filename", backgroundFilename);
		values.put("background_transform", ExportUtils.matrixToString(backgroundTransform));
		int id = (int)db.insert("Campaign", null, values);
		return new Campaign(id, name, date, backgroundFilename, backgroundTransform);
	}

	/**
	 * The dataset id is saved in the row but is not part of the returned object; memoId may be
	 * null.
	 */
	public final CampaignData insertCampaignData(int campaignDatasetId, int campaignPointId, Date date, JSONObject data, Integer memoId) {

		SQLiteDatabase db = this.helper.getWritableDatabase();
		ContentValues values = new ContentValues(5);
		values.put("campaign_dataset_id", campaignDatasetId);
		values.put("campaign_point_id", campaignPointId);
		values.put("date", date.getTime());
		values.put("data", ExportUtils.toJsonString(data));
		values.put("memo_id", memoId);
		int id = (int)db.insert("CampaignData", null, values);
		return new CampaignData(id, campaignPointId, date, data, memoId);
	}

	/**
	 * Stores the sensor type by its name so that readCampaignPoint can look it up again.
	 */
	public final CampaignPoint insertCampaignPoint(int campaignId, Sensor.SensorType type, float x, float y, JSONObject data) {

		SQLiteDatabase db = this.helper.getWritableDatabase();
		ContentValues values = new ContentValues(5);
		values.put("campaign_id", campaignId);
		values.put("type", type.toString());
		values.put("pos_x", x);
		values.put("pos_y", y);
		values.put("data", ExportUtils.toJsonString(data));
		int id = (int) db.insert("CampaignPoint", null, values);
		return new CampaignPoint(id, type, x, y, data);
	}

	/**
	 * Removes child records before the campaign: each dataset with its data rows and memos, then
	 * each point, then the background file, and last the Campaign row.
	 */
	public final void deleteCampaign(int campaignId) {

		SQLiteDatabase db = this.helper.getWritableDatabase();
		List<CampaignDataset> datasets = getCampaignDatasets(campaignId);
		for (CampaignDataset dataset : datasets) {
			deleteCampaignDataset(dataset.id);
		}
		List<CampaignPoint> points = getCampaignPoints(campaignId);
		for (CampaignPoint point : points) {
			deleteCampaignPoint(point.id);
		}
		Campaign campaign = getCampaign(campaignId);
		// File.delete returns false rather than throwing when the file is already gone, so the row
		// is removed either way.
		new File(campaign.backgroundFilename).delete();
		db.delete("Campaign", "id=?", idArgs(campaignId));
    }

	/**
	 * Removes each data row of the dataset together with its linked memo, then the dataset row;
	 * points are left alone because they belong to the campaign.
	 */
	public final void deleteCampaignDataset(int campaignDatasetId) {

		SQLiteDatabase db = this.helper.getWritableDatabase();
		List<CampaignData> list = getCampaignDataList(campaignDatasetId);
		for (CampaignData data : list) {
			int id = data.id;
			// Re-reads the row by id to get its memo id just before it is deleted.
			Cursor cursor = this.helper.getWritableDatabase().query("CampaignData", null, "id=?", idArgs(id), null, null, null);
			CampaignData current = null;
			if (cursor != null) {
				if (cursor.moveToNext()) {
					current = readCampaignData(cursor);
				}
				cursor.close();
			}
			// Goes through deleteMemo so that an audio memo's recording file is removed too.
			if (current.memoId != null) {
				deleteMemo(current.memoId);
			}
			this.helper.getWritableDatabase().delete("CampaignData", "id=?", idArgs(id));
		}
		db.delete("CampaignDataset", "id=?", idArgs(campaignDatasetId));
	}

	/**
	 * Deletes only the point row; data rows that refer to it keep their campaign_point_id.
	 */
	public final void deleteCampaignPoint(int pointId) {
		
		SQLiteDatabase db = this.helper.getWritableDatabase();
		db.delete("CampaignPoint", "id=?", idArgs(pointId));
	}
	
	/**
	 * Does nothing when no memo has this id.
	 */
	public final void deleteMemo(int id) {

		SQLiteDatabase db = this.helper.getWritableDatabase();
		Memo memo = getMemo(id);
		if (memo != null) {
			// audio memos keep the path of their recording in data
			if (memo.type == 2) {
				// Code 2 is AUDIO in MemoType. If the file is already missing, delete returns
				// false and the row is still removed.
				new File(memo.data).delete();
			}
			db.delete("Memo", "id=?", idArgs(id));
		}
	}

	/**
	 * Lists campaigns newest first by date; an empty table gives an empty list.
	 */
	public final ArrayList<Campaign> getCampaigns() {
        
		ArrayList<Campaign> campaigns = new ArrayList<Campaign>();
		SQLiteDatabase db = this.helper.getWritableDatabase();
		Cursor cursor = db.query("Campaign", null, null, null, null, null, "date desc");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				campaigns.add(readCampaign(cursor));
			}
			cursor.close();
		}
		return campaigns;
	}

	public final ArrayList<Memo> getMemos() {

        ArrayList<Memo> memos = new ArrayList<Memo>();
        SQLiteDatabase db = this.helper.getWritableDatabase();
        Cursor cursor = db.query("Memo", null, null, null, null, null, "date desc");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                memos.add(readMemo(cursor));
            }
            cursor.close();
        }
		return memos;
	}

	/**
	 * Parses each row's JSON into a MeasurementRecord, newest first. A row whose text fails to
	 * parse is logged and added as null, so callers can receive null entries.
	 */
	public final ArrayList<MeasurementRecord> getSavedValues() {

        ArrayList<MeasurementRecord> records = new ArrayList<MeasurementRecord>();
        SQLiteDatabase db = this.helper.getWritableDatabase();
        Cursor cursor = db.query("SavedValue", null, null, null, null, null, "date desc");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String dataString = cursor.getString(1);
                MeasurementRecord record = null;
                try {
                    record = MeasurementRecord.fromJson(new JSONObject(dataString));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                records.add(record);
            }
            cursor.close();
        }
		return records;
	}

	/**
	 * Returns null when no campaign has this id; the other single-row getters below behave the
	 * same way.
	 */
	public final Campaign getCampaign(int id) {

		Campaign campaign = null;
        SQLiteDatabase db = this.helper.getWritableDatabase();
        Cursor cursor = db.query("Campaign", null, "id=?", idArgs(id), null, null, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
        		campaign = readCampaign(cursor);
            }
            cursor.close();
        }
		return campaign;
	}

	public final CampaignDataset getCampaignDataset(int id) {

		CampaignDataset dataset = null;
        SQLiteDatabase db = this.helper.getWritableDatabase();
        Cursor cursor = db.query("CampaignDataset", null, "id=?", idArgs(id), null, null, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
        		dataset = readCampaignDataset(cursor);
            }
            cursor.close();
        }
		return dataset;
	}

	public final CampaignPoint getCampaignPoint(int id) {

		CampaignPoint point = null;
        SQLiteDatabase db = this.helper.getWritableDatabase();
        Cursor cursor = db.query("CampaignPoint", null, "id=?", idArgs(id), null, null, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
        		point = readCampaignPoint(cursor);
            }
            cursor.close();
        }
        return point;
	}

	/**
	 * Returns the data rows of one dataset oldest first, unlike the newest-first order of the
	 * other list queries.
	 */
	public final ArrayList<CampaignData> getCampaignDataList(int campaignDatasetId) {

		ArrayList<CampaignData> list = new ArrayList<CampaignData>();
        SQLiteDatabase db = this.helper.getWritableDatabase();
        Cursor cursor = db.query("CampaignData", null, "campaign_dataset_id=?", idArgs(campaignDatasetId), null, null, "date asc");
        if (cursor != null) {
            while (cursor.moveToNext()) {
        		list.add(readCampaignData(cursor));
            }
            cursor.close();
        }
        return list;
	}

	/**
	 * Returns the datasets of one campaign, newest first.
	 */
	public final ArrayList<CampaignDataset> getCampaignDatasets(int campaignId) {

		ArrayList<CampaignDataset> list = new ArrayList<CampaignDataset>();
        SQLiteDatabase db = this.helper.getWritableDatabase();
        Cursor cursor = db.query("CampaignDataset", null, "campaign_id=?", idArgs(campaignId), null, null, "date desc");
        if (cursor != null) {
            while (cursor.moveToNext()) {
        		list.add(readCampaignDataset(cursor));
            }
            cursor.close();
        }
        return list;
	}

	public final Memo getMemo(int id) {

		Memo memo = null;
        SQLiteDatabase db = this.helper.getWritableDatabase();
        Cursor cursor = db.query("Memo", null, "id=?", idArgs(id), null, null, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
        		memo = readMemo(cursor);
            }
            cursor.close();
        }
        return memo;
	}

	/**
	 * No sort order is given, so points come back in whatever order SQLite returns them.
	 */
	public final ArrayList<CampaignPoint> getCampaignPoints(int campaignId) {

		ArrayList<CampaignPoint> list = new ArrayList<CampaignPoint>();
        SQLiteDatabase db = this.helper.getWritableDatabase();
        Cursor cursor = db.query("CampaignPoint", null, "campaign_id=?", idArgs(campaignId), null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
        		list.add(readCampaignPoint(cursor));
            }
            cursor.close();
        }
        return list;
	}

	/**
	 * Rewrites all four editable campaign columns for this id, storing the matrix as text the same
	 * way insertCampaign does.
	 */
	public final void updateCampaign(Campaign campaign) {

		SQLiteDatabase db = this.helper.getWritableDatabase();
		ContentValues values = new ContentValues(4);
        values.put("name", campaign.name);
        values.put("date", campaign.date.getTime());
        values.put("background_filename", campaign.backgroundFilename);
        values.put("background_transform", ExportUtils.matrixToString(campaign.backgroundTransform));
        db.update("Campaign", values, "id=?", idArgs(campaign.id));
	}

}
