/*
 * Checks that ScreenViewBuilder.build() marks the hit as a screen view and numbers promotions,
 * products and impression lists from 1, in the order they were added. Each index becomes part of
 * the key, as in "&promo2id" or "&il1pi3id", and items inside a list are counted separately from
 * the list itself.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;

import app.keymap.PrefixedMap;
import app.keymap.PrefixedMapCopy;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HitBuilderTest {

    /**
     * A product holding one parameter, so each product adds exactly one key to the hit.
     */
    private static PrefixedMap product(String key, String value) {
        PrefixedMap product = new PrefixedMap();
        product.map.put(key, value);
        return product;
    }

    @Test
    public void buildNumbersPromotionsProductsAndListItemsFromOne() {
        ScreenViewBuilder builder = new ScreenViewBuilder();
        for (String id : new String[] {"P1", "P2"}) {
            PrefixedMapCopy promotion = new PrefixedMapCopy();
            promotion.map.put("id", id);
            builder.promotions.add(promotion);
        }
        builder.products.add(product("nm", "A"));
        builder.products.add(product("nm", "B"));
        // One named list with three items, which should give the list index 1 and item indexes 1
        // to 3.
        builder.productLists.put("Search", Arrays.asList(product("id", "x"), product("id", "y"), product("id", "z")));

        Map<?, ?> hit = builder.build();

        assertEquals("screenview", hit.get("&t"));
        assertEquals("P1", hit.get("&promo1id"));
        assertEquals("P2", hit.get("&promo2id"));
        assertEquals("A", hit.get("&pr1nm"));
        assertEquals("B", hit.get("&pr2nm"));
        assertEquals("x", hit.get("&il1pi1id"));
        assertEquals("z", hit.get("&il1pi3id"));
        assertEquals("Search", hit.get("&il1nm"));
        // 9 = the hit type + 2 promotions + 2 products + 3 list items + the list name, so nothing
        // else may be added.
        assertEquals(9, hit.size());
    }
}
