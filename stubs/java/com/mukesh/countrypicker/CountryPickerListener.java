// Stand-in for the mukesh country-picker library's CountryPickerListener: a small working
// replacement of the members this app calls.
package com.mukesh.countrypicker;

public interface CountryPickerListener {
    void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID);
}
