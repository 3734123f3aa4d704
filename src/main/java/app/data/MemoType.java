/*
 * Maps the two memo kinds between the int codes held in Memo and the names stored in the database:
 * 1 is TEXT and 2 is AUDIO.
 */
package app.data;

public final class MemoType {

    public static int fromName(String name) {

        if (name == null) {
            throw new NullPointerException("Name is null");
        }
        if (name.equals("TEXT")) {
            return 1;
        } else if (name.equals("AUDIO")) {
            return 2;
        } else {
            // Any other name is rejected, including a name in different letter case.
            throw new IllegalArgumentException(
                "No enum constant com.belnebex.android.tabletmeasure.data.Memo.Type." + name);
        }
    }

    public static String toName(int value) {
        switch (value) {
        case 1:
            return "TEXT";
        case 2:
            return "AUDIO";
        default:
            // "throw null" raises a NullPointerException for any code other than 1 or 2.
            throw null;
        }
    }
}
