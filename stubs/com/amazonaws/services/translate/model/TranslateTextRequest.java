// Stand-in for the AWS SDK's TranslateTextRequest (text and language codes).
package com.amazonaws.services.translate.model;

public class TranslateTextRequest {
    private String text, sourceLanguageCode, targetLanguageCode;

    public TranslateTextRequest withText(String text) { this.text = text; return this; }
    public TranslateTextRequest withSourceLanguageCode(String code) { this.sourceLanguageCode = code; return this; }
    public TranslateTextRequest withTargetLanguageCode(String code) { this.targetLanguageCode = code; return this; }

    public String getText() { return text; }
    public String getSourceLanguageCode() { return sourceLanguageCode; }
    public String getTargetLanguageCode() { return targetLanguageCode; }
}
