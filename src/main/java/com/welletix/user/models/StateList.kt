/*
 * Plain class rather than data class, so equality is by reference.
 */
package com.welletix.user.models

class StateList(
        val label:String,
        val id:Int

        )
