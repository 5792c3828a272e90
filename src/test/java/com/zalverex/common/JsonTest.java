/*
 * Tests Json and JsonArray with literal input: JSON text and key:value lines, typed reads with
 * defaults and numbers given as strings, copying chosen keys, and lists written with to_str and
 * read back with parse_jarr. No app state or backend is used.
 */
package com.zalverex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonTest {

	@Test
	public void parseReadsJsonTextAndKeyValuePairs() {
		Json reply = Json.parse("{\"i\":0,\"s\":\"ok\",\"u\":[{\"user_id\":7}]}");
		// The stored 0 wins over the default 5, so the default applies only when the key gives no
		// number.
		assertEquals(0, reply.num("i", 5));
		assertEquals("ok", reply.str("s"));
		assertEquals(7, reply.jarr("u")[0].num("user_id"));

		// The value keeps every ':' after the first, and its newlines.
		Json pair = Json.parse("url:http://a/1.jpg\nhttp://a/2.jpg");
		assertEquals("http://a/1.jpg\nhttp://a/2.jpg", pair.str("url"));

		// Several pairs form one record, and a value may itself be JSON text that is parsed later.
		Json pairs = Json.parse("show_type:2", "str_json:{\"i\":2}");
		assertEquals(2, pairs.num("show_type"));
		assertEquals(2, Json.parse(pairs.str("str_json")).num("i"));

		// Null, empty, "null", "cache" and broken JSON all give an empty record rather than an
		// exception.
		for (String nothing : new String[] { null, "", "null", "cache", "{broken" }) {
			assertEquals(0, Json.parse(nothing).key_names().length);
		}
	}

	@Test
	public void readsGiveDefaultsAndParseNumbersGivenAsStrings() {
		Json json = Json.parse("{\"w\":\"800.0\",\"date\":\"2015-03-08\",\"n\":null,\"b\":\"true\"}");
		// "800.0" reads as 800, while a date string, like a missing key, gives -1.
		assertEquals(800, json.num("w"));
		assertEquals(-1, json.num("date"));
		assertEquals(-1, json.num("missing"));
		assertEquals(3, json.num("missing", 3));
		// A JSON null reads as an empty string; a missing key takes the given default.
		assertEquals("", json.str("n"));
		assertEquals("0", json.str("missing", "0"));
		assertTrue(json.boo("b"));
		// A value that is not an array reads as an empty array.
		assertEquals(0, json.jarr("w").length);
		json.set("id", 5);
		assertEquals("5", json.str("id"));
	}

	@Test
	public void storedListsAndRecordsRoundTrip() {
		JsonArray list = JsonArray.parse(Json.parse_jarr("[{\"id\":1,\"c\":\"a\\nb\"},{\"id\":2}]"));
		list.add(Json.parse("id:3"));
		Json[] back = Json.parse_jarr(list.to_str());
		assertEquals(3, back.length);
		assertEquals("a\nb", back[0].str("c"));
		assertEquals(3, back[2].num("id"));
		assertEquals(0, Json.parse_jarr("").length);

		Json user = Json.parse("{\"user_id\":9,\"token\":\"t\",\"extra\":1}");
		Json target = Json.parse("kept:yes");
		// Only named keys present in the source are copied; "absent" is skipped and the target's
		// own key stays, making three keys in all.
		target.copy(user, "user_id", "token", "absent");
		assertEquals("yes", target.str("kept"));
		assertEquals(9, target.num("user_id"));
		assertEquals("", target.str("extra"));
		assertEquals(3, target.key_names().length);

		// A record's list field, and a record with a list put in beside its fields.
		assertEquals(2, JsonArray.parse(Json.parse("{\"d\":[{\"id\":1},{\"id\":2}]}"), "d").size());
		// to_str with a record and a key writes the record's fields plus the list under that key.
		Json withList = Json.parse(list.to_str(target, "list"));
		assertEquals(9, withList.num("user_id"));
		assertEquals(3, withList.jarr("list").length);
	}
}
