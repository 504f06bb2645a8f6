/*
 * Times methods by rewriting their bytecode with Javassist's default class pool. decorateClass
 * adds a start-time local to the chosen method and an end hook that calls the static count with
 * the key class.method, and it registers that key in the shared stats map. start defines the
 * rewritten classes and turns counting on; stop turns it off. Counts are static, so every instance
 * and every woven method reports into one map.
 */
package fr.m2m.hal;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.exceptions.HALException;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Map;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;

/**
 * Times decorated methods: Javassist weaves a call to count into each of them before their
 * class is loaded.
 */
public class PerformanceMonitoring implements IPerformanceMonitoring
{
	/** Called by the woven methods. */
	public static synchronized void count(String methodName, long durationNs)
	{
		// Calls made while counting is off are dropped.
		if(counting)
		{
			// The key was registered by decorateClass before the woven class was defined, so get
			// finds it.
			long[] stat = stats.get(methodName);
			// Slot 0 is the call count and slot 1 the total nanoseconds.
			stat[0]++;
			stat[1] += durationNs;
		}
	}

	@Override
	public void decorateClass(String className, String methodName, String[] params)
	{
		try
		{
			CtClass ctClass = CLASS_POOL.get(className);
			// Parameter type names are resolved through the pool. With null params, the lookup
			// uses the name alone.
			CtMethod method = params == null ? ctClass.getDeclaredMethod(methodName) : ctClass.getDeclaredMethod(methodName, CLASS_POOL.get(params));
			String key = className + "." + methodName;
			// The start time lives in a local added to the method body. insertAfter code runs on
			// normal return, so calls that throw are not counted.
			method.addLocalVariable("__startNs", CtClass.longType);
			method.insertBefore("__startNs = System.nanoTime();");
			// The key is baked into the woven code as a string literal.
			method.insertAfter(PerformanceMonitoring.class.getName() + ".count(\"" + key + "\", System.nanoTime() - __startNs);");
			// A set, so a class with several decorated methods is defined once.
			decoratedClasses.add(ctClass);
			stats.putIfAbsent(key, new long[2]);
		}
		catch(NotFoundException | CannotCompileException e)
		{
			throw new HALException(e);
		}
	}

	@Override
	public void start()
	{
		try
		{
			for(CtClass ctClass : decoratedClasses)
			{
				ctClass.toClass();
			}
			// Cleared so a second start does not define the same classes again.
			decoratedClasses.clear();
		}
		catch(CannotCompileException e)
		{
			throw new HALException(e);
		}
		counting = true;
	}

	@Override
	public void stop()
	{
		counting = false;
	}

	@Override
	public void printStat()
	{
		// Example: 4 calls totalling 10,000,000 ns print "total 10.00 ms, mean 2.5000 ms". A
		// method never called prints NaN as its mean.
		stats.forEach((methodName, stat) -> LogSettings.printLn(methodName + ": " + stat[0] + " calls, total "
			+ String.format("%.2f ms", stat[1] / 1e6) + ", mean " + String.format("%.4f ms", stat[1] / 1e6 / stat[0])));
	}

	// =========================================================================================
	// =================================== [PRIVATE AREA] ======================================
	// =========================================================================================
	private static final ClassPool CLASS_POOL = ClassPool.getDefault();
	// Call count and total time of each decorated method
	private static final Map<String, long[]> stats = new LinkedHashMap<>();
	/**
	 * Volatile and static: every instance and every thread sees one flag.
	 */
	private static volatile boolean counting;

	/**
	 * Classes decorated by this instance that start has not defined yet.
	 */
	private final Set<CtClass> decoratedClasses = new LinkedHashSet<>();
}
