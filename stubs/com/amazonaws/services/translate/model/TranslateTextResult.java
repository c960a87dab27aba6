// Stand-in for the AWS SDK's TranslateTextResult.
package com.amazonaws.services.translate.model;

public class TranslateTextResult {
    private final String translatedText;

    /**
     * Unlike the SDK result, which is filled through setters, the text is fixed here at
     * construction.
     */
    public TranslateTextResult(String translatedText) {
        this.translatedText = translatedText;
    }

    public String getTranslatedText() { return translatedText; }
}
