/*
 * Collects hit parameters and flattens them into one map: plain key-value pairs added through set,
 * plus promotions, products and named product lists, each expanded by build under an indexed key
 * prefix. Callers fill the fields first and call build last; build reads the fields without
 * changing them.
 */
package app.analytics;

import android.text.TextUtils;

import app.keymap.PrefixedMap;
import app.keymap.PrefixedMapCopy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HitBuilder<T extends HitBuilder> {

    public final HashMap params = new HashMap();
    public final HashMap productLists = new HashMap();
    public final ArrayList promotions = new ArrayList();
    public final ArrayList products = new ArrayList();

    public final void set(String key, String value) {
        params.put(key, value);
    }

    /**
     * Starts from a copy of params, so prefixed entries added below overwrite a plain parameter
     * that has the same key.
     */
    public final HashMap build() {
        HashMap map = new HashMap(params);

        int promoIndex = 1;
        Iterator promoIt = promotions.iterator();
        while (promoIt.hasNext()) {
            // Indices start at 1 and follow list order, so the second promotion gets the prefix
            // ParamKeys.indexed("&promo", 2).
            map.putAll(((PrefixedMapCopy) promoIt.next()).getPrefixedMap(ParamKeys.indexed("&promo", promoIndex)));
            promoIndex++;
        }

        int prIndex = 1;
        Iterator prIt = products.iterator();
        while(prIt.hasNext())
        {
            map.putAll(((PrefixedMap)prIt.next()).getPrefixedMap(ParamKeys.indexed("&pr", prIndex)));
            prIndex++;
        }

        int ilIndex = 1;
        Iterator productlistsIt = productLists.entrySet().iterator();
        while(productlistsIt.hasNext()) {
            Map.Entry entry = ((Map.Entry) productlistsIt.next());
            List list = (List) entry.getValue();
            String listPrefix = ParamKeys.indexed("&il", ilIndex);

            int piIndex = 1;
            Iterator listIt = list.iterator();
            while(listIt.hasNext())
            {
                // Item prefixes nest inside the list prefix, and the item counter restarts at 1
                // for each list; list numbering follows the HashMap's iteration order, which is
                // not insertion order.
                map.putAll(((PrefixedMap) listIt.next()).getPrefixedMap(listPrefix + ParamKeys.indexed("pi", piIndex)));
                piIndex++;
            }
            // A null or empty list key adds no name entry, though the list's items are still
            // written.
            if (!TextUtils.isEmpty((CharSequence) entry.getKey()))
                map.put(listPrefix + "nm", (String) entry.getKey());
            ilIndex++;
        }

        return map;
    }
}
