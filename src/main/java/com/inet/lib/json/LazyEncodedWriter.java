package com.inet.lib.json;

import com.inet.annotations.InternalApi;
import com.inet.lib.io.UTF8StreamWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Saves a reference to a {@link EncodedReader} and creates the Writer later on when it is written to.
 */
@InternalApi
public class LazyEncodedWriter extends Writer {

    /**
     * Null until the first write, flush or close creates it.
     */
    private Writer writer;
    private OutputStream out;
    private EncodedReader reader;

    /**
     * Create a new LazyEncodedWriter for the given {@link EncodedReader}
     * 
     * @param reader the reader this Writer encodes for
     * @param out the outputStream to write encoded data into
     */
    public LazyEncodedWriter(EncodedReader reader, OutputStream out) {
        this.reader = reader;
        this.out = out;
    }

    /**
     * Gets the Writer that encodes the data or creates it if it does not exist. The Writer type is chosen according to
     * the type of the {@link EncodedReader}
     * 
     * @return the correct writer for the decoder, in this case {@link UTF8StreamWriter} or {@link EncodedWriter}
     */
    private Writer getWriter() {
        if (writer == null) {
            // The choice is made on first use, not in the constructor, so isOldDecoding is asked
            // only when output is first produced. After that the choice never changes.
            writer = reader.isOldDecoding() ? new UTF8StreamWriter(out) : new EncodedWriter(out);
        }
        return writer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(int c) throws IOException {
        getWriter().write(c);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(char[] cbuf) throws IOException {
        getWriter().write(cbuf);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        getWriter().write(cbuf, off, len);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(String str) throws IOException {
        getWriter().write(str);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(String str, int off, int len) throws IOException {
        getWriter().write(str, off, len);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Writer append(CharSequence csq) throws IOException {
        return getWriter().append(csq);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Writer append(CharSequence csq, int start, int end) throws IOException {
        return getWriter().append(csq, start, end);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Writer append(char c) throws IOException {
        return getWriter().append(c);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void flush() throws IOException {
        // Flushing or closing before any write still creates the underlying writer.
        getWriter().flush();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        // Close goes to the created writer; out is not closed directly here.
        getWriter().close();
    }
}
