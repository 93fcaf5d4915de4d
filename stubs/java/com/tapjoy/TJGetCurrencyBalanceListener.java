package com.tapjoy;

/** Stand-in for Tapjoy's TJGetCurrencyBalanceListener. */
public interface TJGetCurrencyBalanceListener {
	void onGetCurrencyBalanceResponse(String currencyName, int balance);

	void onGetCurrencyBalanceResponseFailure(String error);
}
