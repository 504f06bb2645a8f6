package fr.m2m.tests.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Sends every byte to the first stream, and to the second stream only the lines that contain '@'.
 */
public class TeeOutputStreamCond extends OutputStream
{
    public TeeOutputStreamCond(OutputStream first, OutputStream second)
    {
        this.first = first;
        this.second = second;
    }

    @Override
    public void write(int b) throws IOException
    {
        first.write(b);
        // Bytes are held until '\n', so a last line with no line end never reaches the second
        // stream.
        line.write(b);

        if (b == '\n')
        {
            if (line.toString().contains("@"))
                line.writeTo(second);

            // Cleared after every line end, whether the line was copied or not, so the next line
            // is checked alone.
            line.reset();
        }
    }

    /**
     * Flushing does not push an unfinished line to the second stream. Close is not overridden, and
     * OutputStream.close does nothing.
     */
    @Override
    public void flush() throws IOException
    {
        first.flush();
        second.flush();
    }

    // =========================================================================================
    // =================================== [PRIVATE AREA] ======================================
    // =========================================================================================
    private final OutputStream first;
    private final OutputStream second;
    // The line being written, until its end
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();
}
