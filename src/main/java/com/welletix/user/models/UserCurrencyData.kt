/*
 * Holds mutable currency fields that all have defaults; as a plain class, not a data class, its
 * equality is by reference.
 */
package com.welletix.user.models

class UserCurrencyData(
    var country: String = "",
    var state: String = "",
    var currency_code: String = "",
    var currency_symbol: String = "",
    var country_name_code: String = ""
) {

}
