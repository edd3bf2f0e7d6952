package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonConverterTest {

    /** The list screens cast add-ons to HashMap and their images to ArrayList. */
    @Test
    public void nestedJsonBecomesHashMapsAndArrayLists() throws Exception {
        JSONObject addon = new JSONObject("{\"id\":7,\"title\":\"Cars\",\"badge\":null,"
                + "\"images\":[{\"url\":\"a.png\",\"width\":4}],\"stat\":{\"rate\":{\"avg\":4.5}}}");

        Map<String, Object> map = JsonConverter.toMap(addon);

        assertTrue(map instanceof HashMap);
        assertEquals(7, map.get("id"));
        assertNull(map.get("badge"));
        List images = (List) map.get("images");
        assertTrue(images instanceof ArrayList);
        assertEquals("a.png", ((HashMap) images.get(0)).get("url"));
        assertEquals(4.5, ((Map) ((Map) map.get("stat")).get("rate")).get("avg"));
    }
}
