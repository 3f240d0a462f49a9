package com.calvilio.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Patterns;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Checks and conversions of text values. The number conversions give 0 on bad input and never
 * throw.
 */
public class Obj_RegularExpression {
    Context context;

    public Obj_RegularExpression(Context context) {
        this.context = context;
    }

    public String DecodeBase64(String value) {
        return new String(Base64.decode(value, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    /**
     * True for null, "" and the text "null", as JSON nulls arrive as that text.
     */
    public boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty() || value.equals("null");
    }

    public int toINT(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public long toLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A dotted version as one number, three digits for each of four parts: "1.2.10" gives
     * 1002010000, so "1.1" is above "1.0.10".
     */
    public long toVersion(String value) {
        String[] parts = value.split("\\.");
        long version = 0;
        for (int i = 0; i < 4; i++) {
            version = version * 1000 + (i < parts.length ? toLong(parts[i]) : 0);
        }
        return version;
    }

    public double toDouble(String value) {
        try {
            return Double.parseDouble(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public String toString(int value) {
        return String.valueOf(value);
    }

    /**
     * The current time in whole seconds.
     */
    public String getUnixTime() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /**
     * Lower-case hex, 32 characters.
     */
    public String toMD5(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * The SIM's country as upper-case ISO-2, else the device locale's.
     */
    public String getCountry() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm == null ? null : tm.getSimCountryIso();
        if (isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        return country.toUpperCase(Locale.US);
    }

    /**
     * The number is all digits and starts with its dial code, as "60123456789".
     */
    public boolean isTelephoneValid(String phone) {
        if (isEmpty(phone) || !phone.matches("\\d+")) {
            return false;
        }
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            return util.isValidNumber(util.parse("+" + phone, null));
        } catch (NumberParseException e) {
            return false;
        }
    }

    public boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Turns dp into pixels for this screen.
     */
    public int dpToPixel(int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
