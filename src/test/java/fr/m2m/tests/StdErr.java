/*
 * Swaps System.err for an in-memory stream while a block runs, restores it in finally even when
 * the block throws, and returns what was printed.
 */
package fr.m2m.tests;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.function.ThrowingRunnable;

/** Test helper: what a run prints on System.err, where LogSettings writes. */
public class StdErr
{
    public static String capture(ThrowingRunnable run) throws Throwable
    {
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try
        {
            run.run();
        }
        finally
        {
            System.setErr(err);
        }
        return captured.toString();
    }
}
