package app.data;

import android.app.Activity;
import android.graphics.Typeface;

import com.belnebex.android.tabletmeasure.R;
import com.belnebex.android.tabletmeasure.app.TabletMeasure;

import java.util.Date;
import java.util.List;

/**
 * A memo attached to a measurement-point.
 * <p>
 * Can either be text or an audio recording.
 * </p>
 */
public final class Memo {

    /**
     * Not final, because insertMemo sets it after the row is written.
     */
    public int id;
    public Date date;
    public final int type;
    public String name;
    /** The memo-content is saved in this string. */
    public String data;

    /**
     * Constructor.
     */
    public Memo(int id, Date date, int type, String name, String data) {
        
        this.id = id;
        this.date = date;
        this.type = type;
        this.name = name;
        this.data = data;
    }

    /**
     * Get a default memo text.
     */
    public static String defaultMemoText(Activity context, boolean isText) {

        // This value is never used in the method.
        Typeface typeface = TabletMeasure.primaryTypeface;
        final TabletMeasure app = (TabletMeasure)context.getApplicationContext();
        List<Memo> memos = app.database.getMemos();
        int maxNr = 0;
        for (Memo memo : memos) {
            if (memo.id > maxNr) {
                maxNr = memo.id;
            }
        }
        // Picks the text or the audio default string, which takes the number as a format argument.
        int id = isText ? R.string.memo_default_text : R.string.memo_default_audio;
        return context.getString(id, maxNr+1);
    }
}
