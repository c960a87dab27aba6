// Stand-in for the AWS SDK's S3 TransferUtility, for running the app without AWS: upload copies the
// file into a local bucket folder, <s3.standin.dir or java.io.tmpdir/s3>/<bucket>/<key>, and
// reports progress and COMPLETED (or FAILED + onError) to the observer's listener on the main thread.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.amazonaws.services.s3.AmazonS3Client;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

public class TransferUtility {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private final Handler main = new Handler(Looper.getMainLooper());

    private TransferUtility() {}

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Context context;
        private AmazonS3Client s3Client;

        public Builder context(Context context) { this.context = context; return this; }
        public Builder s3Client(AmazonS3Client s3Client) { this.s3Client = s3Client; return this; }

        public TransferUtility build() {
            if (context == null || s3Client == null) throw new IllegalArgumentException("context and s3Client are required");
            return new TransferUtility();
        }
    }

    /** Where an uploaded object is kept (test hook and upload target). */
    public static File localObject(String bucket, String key) {
        String root = System.getProperty("s3.standin.dir", new File(System.getProperty("java.io.tmpdir"), "s3").getPath());
        return new File(new File(root, bucket), key);
    }

    /**
     * Unlike the SDK, which queues the transfer and returns at once, this copies the whole file on
     * the calling thread before returning, so the state is already COMPLETED or FAILED; the
     * callbacks are posted to the main looper, so a listener set right after upload still gets
     * them.
     */
    public TransferObserver upload(String bucket, String key, File file) {
        final TransferObserver o = new TransferObserver(NEXT_ID.getAndIncrement());
        File target = localObject(bucket, key);
        o.state = TransferState.IN_PROGRESS;
        main.post(() -> { TransferListener l = o.listener; if (l != null) l.onStateChanged(o.id, TransferState.IN_PROGRESS); });
        try {
            if (file == null || !file.isFile()) throw new IOException("Not a file: " + file);
            File dir = target.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
            final long total = file.length();
            long done = 0;
            try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(target)) {
                byte[] buf = new byte[64 * 1024];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    done += n;
                    final long now = done;
                    main.post(() -> { TransferListener l = o.listener; if (l != null) l.onProgressChanged(o.id, now, total); });
                }
            }
            o.state = TransferState.COMPLETED;
            main.post(() -> { TransferListener l = o.listener; if (l != null) l.onStateChanged(o.id, TransferState.COMPLETED); });
        } catch (final IOException e) {
            target.delete();
            o.state = TransferState.FAILED;
            main.post(() -> {
                TransferListener l = o.listener;
                if (l != null) { l.onStateChanged(o.id, TransferState.FAILED); l.onError(o.id, e); }
            });
        }
        return o;
    }
}
