// Stand-in for the AWS SDK's AmazonTranslateAsyncClient, for running the app without AWS: there is
// no translation service here. On a background thread it refuses blank credentials, gives the text
// back unchanged when source and target language are the same, answers from the phrases a test put
// with putTranslationForTests, and otherwise fails (handler.onError, and the Future's get() throws).
package com.amazonaws.services.translate;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.handlers.AsyncHandler;
import com.amazonaws.services.translate.model.TranslateTextRequest;
import com.amazonaws.services.translate.model.TranslateTextResult;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AmazonTranslateAsyncClient {
    private static final Map<String, String> PHRASES = new ConcurrentHashMap<>();
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "translate-stand-in");
        t.setDaemon(true);
        return t;
    });

    /** Test hook only: the translation of text from one language code to another. */
    public static void putTranslationForTests(String source, String target, String text, String translated) {
        PHRASES.put(source + "|" + target + "|" + text, translated);
    }

    private final AWSCredentials credentials;

    public AmazonTranslateAsyncClient(AWSCredentials credentials) {
        this.credentials = credentials;
    }

    public Future<TranslateTextResult> translateTextAsync(final TranslateTextRequest request,
            final AsyncHandler<TranslateTextRequest, TranslateTextResult> handler) {
        return EXECUTOR.submit(() -> {
            try {
                TranslateTextResult r = new TranslateTextResult(translate(request));
                if (handler != null) handler.onSuccess(request, r);
                return r;
            } catch (Exception e) {
                if (handler != null) handler.onError(e);
                throw e;
            }
        });
    }

    /** Releases the client; the stand-in's daemon threads are shared, so nothing is held per client. */
    public void shutdown() {
    }

    private String translate(TranslateTextRequest q) {
        if (credentials == null || isBlank(credentials.getAWSAccessKeyId()) || isBlank(credentials.getAWSSecretKey())) {
            throw new IllegalStateException("The security token included in the request is invalid.");
        }
        if (isBlank(q.getText()) || isBlank(q.getSourceLanguageCode()) || isBlank(q.getTargetLanguageCode())) {
            throw new IllegalArgumentException("Text, source and target language are required.");
        }
        if (q.getSourceLanguageCode().equalsIgnoreCase(q.getTargetLanguageCode())) return q.getText();
        String t = PHRASES.get(q.getSourceLanguageCode() + "|" + q.getTargetLanguageCode() + "|" + q.getText());
        if (t == null) throw new UnsupportedOperationException("No translation service here for: " + q.getText());
        return t;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
