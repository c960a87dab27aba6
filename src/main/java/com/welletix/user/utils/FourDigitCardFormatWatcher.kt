package com.welletix.user.utils

import android.text.Editable
import android.text.TextWatcher

/**
 * Keeps a card number in groups of four with "-" between them, e.g. "12345" becomes "1234-5";
 * a masked number such as "XXXX-XXXX-XXXX-1234" stays as it is.
 */
class FourDigitCardFormatWatcher : TextWatcher {

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) {
        // For example, "1234-56789" becomes "123456789" and then "1234-5678-9". Letters are
        // grouped like digits, so a masked number keeps its form.
        val formatted = s.toString().replace("-", "").chunked(4).joinToString("-")
        // Replacing the text calls this watcher again, which then finds nothing to change.
        if (formatted != s.toString()) {
            s.replace(0, s.length, formatted)
        }
    }
}
