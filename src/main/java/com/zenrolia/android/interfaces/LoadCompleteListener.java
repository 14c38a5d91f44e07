/*
 * Callback that delivers loaded rows as a list of string-keyed maps.
 */
package com.zenrolia.android.interfaces;

import java.util.List;
import java.util.Map;

public interface LoadCompleteListener {
	void loadComplete(List<Map<String, Object>> data);
}
