/*
 * Computes the cosine of a thousand scaled values, keeping none of the results.
 */
package fr.m2m.tests;

public class TestPerfSample
{
    public static void algo1()
    {
        for(int i=0;i<1000;i++)
        {  
            double d = i * 1000.0 / Math.PI;
            Math.cos(d);
        }
    }
}
