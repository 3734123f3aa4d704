package util.sparse;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SparseObjectArrayTest {

    private static void assertKeysAre(SparseObjectArray<String> array, int... keys) {
        assertEquals(keys.length, array.size());
        for (int i = 0; i < keys.length; i++) {
            // mKeys is read directly, so this checks the stored key order, not just lookups.
            assertEquals(keys[i], array.mKeys[i]);
            assertEquals("v" + keys[i], array.valueAt(i));
        }
    }

    @Test
    public void keysStaySortedThroughPutGrowthDeleteAndReuse() {
        // Capacity 0 starts on the shared empty arrays, so every put below grows them.
        SparseObjectArray<String> array = new SparseObjectArray<>(0);
        int[] sorted = new int[20];
        for (int i = 0; i < 20; i++) {
            sorted[i] = i * 10;
            // Keys arrive in descending order, 190 down to 0, so each one is inserted at index 0.
            array.put((19 - i) * 10, "v" + (19 - i) * 10);
        }
        assertKeysAre(array, sorted);
        // Putting an existing key replaces its value: there are still 20 keys, with no duplicate.
        array.put(70, "v70");
        assertKeysAre(array, sorted);

        // A delete marks the slot DELETED: a put landing on it reuses it, size() compacts the rest.
        array.mValues[3] = SparseObjectArray.DELETED;
        array.mGarbage = true;
        // Key 30 at index 3 is DELETED, and 25's insertion point is also 3, so the slot takes key
        // 25 and 30 is gone.
        array.put(25, "v25");
        // Key 0 is marked DELETED, so compaction leaves 19 keys starting at 10.
        array.mValues[0] = SparseObjectArray.DELETED;
        array.mGarbage = true;
        assertKeysAre(array, 10, 20, 25, 40, 50, 60, 70, 80, 90, 100, 110, 120, 130, 140, 150, 160, 170, 180, 190);
    }
}
