package util.sparse;

/**
 * SparseObjectArrays map integers to Objects. Unlike a normal array of Objects,
 * there can be gaps in the indices.
 */
public final class SparseObjectArray<E> implements Cloneable {
    /**
     * Marker stored in mValues for a removed slot; compact() drops every slot holding it and put()
     * may reuse one in place.
     */
    public static final Object DELETED = new Object();
    public boolean mGarbage = false;

    /**
     * Creates a new SparseObjectArray containing no mappings.
     */
    public SparseObjectArray() {
        this(10);
    }

    /**
     * Creates a new SparseObjectArray containing no mappings that will not
     * require any additional memory allocation to store the specified
     * number of mappings.
     */
    public SparseObjectArray(int initialCapacity) {
        // A zero capacity shares the empty arrays; the first put() then allocates.
        if (initialCapacity == 0) {
            mKeys = SparseHelpers.EMPTY_INTS;
            mValues = SparseHelpers.EMPTY_OBJECTS;
        } else {
            // Round the byte size up to an ideal allocation size
            int byteSize = initialCapacity * 4;
            for (int shift = 4; shift < 32; shift++) {
                // Sizes are 2^shift minus 12 bytes, e.g. 10 entries give 40 bytes, rounded to 52,
                // so 13 slots.
                int ideal = (1 << shift) - 12;
                if (byteSize <= ideal) {
                    byteSize = ideal;
                    break;
                }
            }
            // Capacity follows the rounded byte size, so it is often larger than requested.
            initialCapacity = byteSize / 4;
            mKeys = new int[initialCapacity];
            mValues = new Object[initialCapacity];
        }
        mSize = 0;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final Object clone() {
        SparseObjectArray<E> clone = null;
        try {
            clone = (SparseObjectArray<E>) super.clone();
            // The arrays are copied so the clone and the original do not share storage; the values
            // themselves are shared.
            clone.mKeys = mKeys.clone();
            clone.mValues = mValues.clone();
        } catch (CloneNotSupportedException cnse) {
            throw new AssertionError(cnse);
        }
        return clone;
    }

    /**
     * Slides live entries down over DELETED ones, keeping key order, and nulls the vacated value
     * slots so the array holds no stale references.
     */
    public final void compact() {
        int n = mSize;
        int o = 0;
        int[] keys = mKeys;
        Object[] values = mValues;
        
        for (int i = 0; i < n; i++) {
            Object val = values[i];
            if (val != DELETED) {
                if (i != o) {
                    keys[o] = keys[i];
                    values[o] = val;
                    values[i] = null;
                }
                o++;
            }
        }
        mGarbage = false;
        // Entries past mSize are ignored by every lookup, so their old keys need no clearing.
        mSize = o;
    }

    /**
     * Adds a mapping from the specified key to the specified value,
     * replacing the previous mapping from the specified key if there
     * was one.
     */
    public final void put(int key, String value) {
        int i = SparseHelpers.binarySearch(mKeys, mSize, key);
        if (i >= 0) {     
            mValues[i] = value;
            return;
        }
        // A negative search result encodes the insertion point as its bitwise complement.
        i = ~i;
        // A DELETED slot at the insertion point can take the new key without shifting, since key
        // order is kept.
        if (i < mSize && mValues[i] == DELETED) {
            mKeys[i] = key;
            mValues[i] = value;
            return;
        }
        // Compacting first may free enough room to skip growing; the insertion point must then be
        // searched again because entries moved.
        if (mGarbage && mSize >= mKeys.length) {
            compact();
            i = SparseHelpers.binarySearch(mKeys, mSize, key);
            i = ~i;
        }
        if (mSize >= mKeys.length) {
            // Round the byte size up to an ideal allocation size
            int byteSize = (mSize + 1) * 4;
            for (int shift = 4; shift < 32; shift++) {
                int ideal = (1 << shift) - 12;
                if (byteSize <= ideal) {
                    byteSize = ideal;
                    break;
                }
            }
            int n = byteSize / 4;
            int[] nkeys = new int[n];
            Object[] nvalues = new Object[n];
            System.arraycopy(mKeys, 0, nkeys, 0, mKeys.length);
            System.arraycopy(mValues, 0, nvalues, 0, mValues.length);
            mKeys = nkeys;
            mValues = nvalues;
        }
        // Shifts the tail right by one to open slot i and keep mKeys sorted.
        if (mSize - i != 0) {
            int len = mSize - i;
            System.arraycopy(mKeys, i, mKeys, i + 1, len);
            System.arraycopy(mValues, i, mValues, i + 1, len);
        }
        mKeys[i] = key;
        mValues[i] = value;
        mSize++;
    }

    /**
     * Returns the number of key-value mappings that this SparseObjectArray
     * currently stores.
     */
    public final int size() {
        // Compacting first makes the count exclude DELETED slots.
        if (mGarbage) {
            compact();
        }
        return mSize;
    }

    /**
     * Given an index in the range <code>0...size()-1</code>, returns
     * the value from the <code>index</code>th key-value mapping that this
     * SparseObjectArray stores.
     */
    @SuppressWarnings("unchecked")
    public final E valueAt(int index) {
        // Compacting first makes index count only live entries.
        if (mGarbage) {
            compact();
        }
        return (E) mValues[index];
    }

    /**
     * Returns a string representation of this SparseObjectArray.
     */
    @Override
    public final String toString() {
        // size() compacts, so mSize below counts live entries only.
        if (size() <= 0) {
            return "{}";
        }

        // Capacity guess of 28 characters per entry.
        StringBuilder buffer = new StringBuilder(mSize * 28);
        buffer.append('{');
        for (int i=0; i<mSize; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            if (mGarbage) {
                compact();
            }
            
            buffer.append(mKeys[i]);
            buffer.append('=');
            
            /*
             * Evitar bucles infinitos al hacer append. Esto sucede cuando
             * el objeto que se guarda es este mismo Map
             */
            E o = valueAt(i);
            // A value that is this map would recurse through toString() without end.
            if (o != this) {
                buffer.append(o);
            } else {
                buffer.append("(this Map)");
            }
        }
        
        buffer.append('}');
        return buffer.toString();
    }

    public int[] mKeys;
    public Object[] mValues;
    public int mSize;
}
