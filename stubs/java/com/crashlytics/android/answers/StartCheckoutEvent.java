package com.crashlytics.android.answers;

import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the Answers start-checkout event: its attributes, for Answers to log. */
public class StartCheckoutEvent {

    final Map<String, Object> attributes = new LinkedHashMap<>();

    public StartCheckoutEvent putCurrency(Currency currency) {
        attributes.put("currency", currency);
        return this;
    }

    public StartCheckoutEvent putCustomAttribute(String key, String value) {
        attributes.put(key, value);
        return this;
    }
}
