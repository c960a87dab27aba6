/*
 * Country code response whose defaults let an empty instance be built before fields are assigned.
 */
package com.welletix.user.models

import java.util.ArrayList

class GetCountryCodeModel {
    var status: Int = 0
    var data: List<CountryCodeData> = ArrayList()
    var message: String = ""

}
