// Replacement of the missing IDE framework's navigator action helper: parameters of command contribution items.
package com.zaltenex.navigator;

import java.util.HashMap;
import java.util.Map;

public class ActionProvider {
	public static Map<String, String> createMap(String key, String value) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(key, value);
		return map;
	}
}
