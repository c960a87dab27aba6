/*
 * Masks text shown in a password field: getTransformation wraps the field's text in a sequence
 * that reports '*' at every position but keeps the source's length, so the field shows one
 * asterisk per typed character.
 */
package com.welletix.user.base;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

public class AsteriskPasswordTransformationMethod extends PasswordTransformationMethod {
    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        return new PasswordCharSequence(source);
    }
    private class PasswordCharSequence implements CharSequence {
        private CharSequence mSource;
        PasswordCharSequence(CharSequence source) {
            mSource = source; // Store char sequence
        }
        public char charAt(int index) {
            return '*'; // Mask every character
        }
        /**
         * A 5-character source gives length 5, so the field shows *****.
         */
        public int length() {
            return mSource.length(); // Return default
        }
        public CharSequence subSequence(int start, int end) {
            return mSource.subSequence(start, end); // Return default
        }
    }
}
