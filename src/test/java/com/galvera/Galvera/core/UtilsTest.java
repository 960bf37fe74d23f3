package com.galvera.Galvera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvera.Galvera.GalveraTestRunner;
import com.galvera.Galvera.Utils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The JSON and hash rules that session data (mergeSessionDeveloperData with a Map), the device
 * ids and the caches rest on.
 */
@RunWith(GalveraTestRunner.class)
public class UtilsTest {

	@Test
	public void mapsAndArraysBecomeJsonAndComeBack() throws Exception {
		Map<String, Object> level = new LinkedHashMap<String, Object>();
		level.put("score", 12);
		level.put("tags", Arrays.asList("boss", "night"));
		level.put("times", new int[] { 3, 4 });
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("level", level);
		data.put("player", "ann");

		JSONObject json = (JSONObject) Utils.toJson(data);
		assertEquals("ann", json.getString("player"));
		JSONObject jsonLevel = json.getJSONObject("level");
		assertEquals(12, jsonLevel.getInt("score"));
		assertEquals("night", jsonLevel.getJSONArray("tags").getString(1));
		assertEquals(4, jsonLevel.getJSONArray("times").getInt(1));

		Map back = (Map) Utils.fromJson(json);
		assertEquals("ann", back.get("player"));
		assertEquals(Arrays.asList("boss", "night"), ((Map) back.get("level")).get("tags"));
		assertNull(Utils.fromJson(JSONObject.NULL));
		assertTrue(Utils.fromJson(new JSONArray("[1,2]")) instanceof List);
	}

	@Test
	public void mergeLetsLaterObjectsWinAndSkipsNulls() throws Exception {
		JSONObject merged = Utils.merge(new JSONObject("{\"a\":1,\"b\":1}"), null, new JSONObject("{\"b\":2}"));
		assertEquals(1, merged.getInt("a"));
		assertEquals(2, merged.getInt("b"));
		assertEquals(2, merged.length());
	}

	@Test
	public void md5IsUpperCaseHexWithLeadingZeros() {
		assertEquals("900150983CD24FB0D6963F7D28E17F72", Utils.md5("abc"));
		assertEquals("D41D8CD98F00B204E9800998ECF8427E", Utils.md5(""));
	}
}
