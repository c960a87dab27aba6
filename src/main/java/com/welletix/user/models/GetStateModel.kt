/*
 * State list response; status is inferred as Int, and defaults allow an empty instance.
 */
package com.welletix.user.models

import java.util.ArrayList

class GetStateModel {
    var status = 0
    var data: List<StateList> = ArrayList()
    var message: String = ""


}
