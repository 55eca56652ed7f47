/*
 * Checks DataUtils' typed reads from a map. A number comes back when the value's text parses as
 * the requested type, and null otherwise; a missing key or a null map also gives null.
 * getStringMap turns a nested map into text keys and text values.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class DataUtilsTest {

    @Test
    public void numbersAreReadThroughToString() {
        Map<String, Object> map = new HashMap<>();
        map.put("int", 42);
        map.put("text", "42");
        map.put("long", 5000000000L);
        map.put("decimal", 4.0);
        map.put("word", "abc");
        assertEquals(Integer.valueOf(42), DataUtils.getInteger(map, "int"));
        assertEquals(Integer.valueOf(42), DataUtils.getInteger(map, "text"));
        assertEquals(Long.valueOf(5000000000L), DataUtils.getLong(map, "long"));
        // 5000000000 is beyond int range, so getInteger gives null while getLong reads it.
        assertNull(DataUtils.getInteger(map, "long"));
        // "4.0" is not integer text, so a Double gives null too.
        assertNull(DataUtils.getInteger(map, "decimal"));
        assertNull(DataUtils.getLong(map, "word"));
        assertNull(DataUtils.getInteger(map, "missing"));
        assertNull(DataUtils.getInteger(null, "int"));
        assertEquals("4.0", DataUtils.getString(map, "decimal"));
    }

    @Test
    public void stringMapTurnsNullKeysAndValuesIntoEmptyText() {
        Map<Object, Object> inner = new HashMap<>();
        // A null key and a null value both become "", while 7 and true become "7" and "true".
        inner.put(null, 1);
        inner.put("k", null);
        inner.put(7, true);
        Map<String, Object> map = new HashMap<>();
        map.put("inner", inner);
        map.put("notMap", "x");
        Map<String, String> result = DataUtils.getStringMap(map, "inner");
        assertEquals("1", result.get(""));
        assertEquals("", result.get("k"));
        assertEquals("true", result.get("7"));
        assertNull(DataUtils.getStringMap(map, "notMap"));
        assertNull(DataUtils.getStringMap(map, "missing"));
    }
}
