package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker (no measurement server here). Each sent hit, with the
 * tracking ID ("&tid") and screen name ("&cd"), is kept in {@link #sent} for tests to read.
 */
public class Tracker {
	public static final List<Map<String, String>> sent = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private final String trackingId;
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setScreenName(String name) {
		screenName = name;
	}

	/** Nothing is reported or collected here. */
	public void enableExceptionReporting(boolean enable) {}

	public void enableAdvertisingIdCollection(boolean enable) {}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(params);
		hit.put("&tid", trackingId);
		if (screenName != null) hit.put("&cd", screenName);
		sent.add(hit);
	}
}
