/*
 * Holds a country's id, name, code and calling code; as a plain class, equality compares
 * references.
 */
package com.welletix.user.models

class CountryCodeData(
    val id: Int,
    val name: String,
    val code: String,
    val callingCode: String
)
