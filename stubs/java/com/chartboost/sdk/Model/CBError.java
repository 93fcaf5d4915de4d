package com.chartboost.sdk.Model;

/** Stand-in for Chartboost's CBError: the reasons an impression fails. */
public class CBError {
	public enum CBImpressionError {
	}
}
