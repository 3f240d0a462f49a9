// Stand-in for the mukesh country-picker library's Country: a small working replacement of the
// members this app calls. Countries come from Locale, dial codes from libphonenumber; flags are a
// single placeholder drawable.
package com.mukesh.countrypicker;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Country {
    public static final Country[] COUNTRIES = build();

    private final String code;
    private final String name;
    private final String dialCode;
    private final int flag;

    public Country(String code, String name, String dialCode, int flag) {
        this.code = code;
        this.name = name;
        this.dialCode = dialCode;
        this.flag = flag;
    }

    public String getCode() { return code; }

    public String getName() { return name; }

    public String getDialCode() { return dialCode; }

    public int getFlag() { return flag; }

    private static Country[] build() {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        List<Country> list = new ArrayList<>();
        for (String iso : Locale.getISOCountries()) {
            // Checking supported regions first avoids libphonenumber's warning for unknown ones.
            int dial = util.getSupportedRegions().contains(iso) ? util.getCountryCodeForRegion(iso) : 0;
            if (dial == 0) continue;
            String name = new Locale("", iso).getDisplayName(Locale.ENGLISH);
            list.add(new Country(iso.toUpperCase(Locale.ROOT), name, "+" + dial,
                    android.R.drawable.ic_menu_mapmode));
        }
        list.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        return list.toArray(new Country[0]);
    }
}
