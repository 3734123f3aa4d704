/*
 * A campaign as stored in one Campaign table row. Its id and background filename never change,
 * while its name, date and background matrix may be edited and saved back.
 */
package app.data;

import android.content.Context;
import android.graphics.Matrix;

import java.io.File;
import java.util.Date;

public final class Campaign {
	public final int id;
	public String name;
	public Date date;
	public final String backgroundFilename;
	public Matrix backgroundTransform;

	public Campaign(int id, String name, Date date, String backgroundFilename, Matrix backgroundTransform) {
		this.id = id;
		this.name = name;
		this.date = date;
		this.backgroundFilename = backgroundFilename;
		this.backgroundTransform = backgroundTransform;
	}

	/**
	 * Makes sure a backgrounds folder exists in app-private storage and returns a path inside it
	 * named after the current time in milliseconds; the file itself is not created here.
	 */
	public static File createBackgroundFile(Context context) {
		File dir = new File(context.getFilesDir(), "backgrounds");
		dir.mkdirs();
		return new File(dir, String.valueOf(new Date().getTime()));
	}
}
