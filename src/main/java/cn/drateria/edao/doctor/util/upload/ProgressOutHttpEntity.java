/*
 * Reports upload progress by wrapping an HttpEntity. writeTo hands the wrapped entity a counting
 * stream instead of the real one. That stream adds up the bytes of every write and passes the
 * running total to the listener.
 */
package cn.drateria.edao.doctor.util.upload;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps an upload entity and reports through the listener how many bytes have been written so
 * far, after every write.
 */
public class ProgressOutHttpEntity extends HttpEntityWrapper {

    private final ProgressListener listener;

    public ProgressOutHttpEntity(HttpEntity entity, ProgressListener listener) {
        super(entity);
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // A new counter is made on each writeTo call, so a repeated write starts counting again
        // from zero.
        wrappedEntity.writeTo(new CountingOutputStream(outstream, listener));
    }

    static class CountingOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        private long transferred;

        CountingOutputStream(OutputStream out, ProgressListener listener) {
            super(out);
            this.listener = listener;
        }

        /**
         * Overridden so whole blocks go straight to the underlying stream; FilterOutputStream's
         * default would pass them on one byte at a time.
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            transferred += len;
            // Runs on the writing thread after the bytes reach the underlying stream. The listener
            // gets the cumulative total, not the size of this chunk.
            listener.transferred(transferred);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            transferred++;
            listener.transferred(transferred);
        }
    }
}
