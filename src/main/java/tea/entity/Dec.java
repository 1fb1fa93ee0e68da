/*
 * Produces Java-like text describing a class or a live object through reflection, and walks
 * directories running an external jad command in each one. dec(Class) lists public field and
 * method signatures; dec(Object, boolean) also prints field values and calls each non-void method
 * with placeholder arguments, writing its result as a return line or its failure as a throws line.
 * f renders type names, dropping java.lang. and adding [] per array level.
 */
package tea.entity;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;

public class Dec
{
	public static String dec(Class c) throws IllegalAccessException
	{
		StringBuilder r = new StringBuilder();
		r.append("\npublic " + c);
		r.append("\n{\n");

		Field[] fs = c.getFields();
		for (int i = 0; i < fs.length; i++)
			r.append("    " + fs[i].toString() + ";\n");

		Method[] ms = c.getMethods();
		for (int i = 0; i < ms.length; i++)
			r.append("    " + ms[i].toString() + ";\n");

		r.append("}\n");
		return r.toString();
	}

	public static String f(Class t)
	{
		if (t.isArray())
			return f(t.getComponentType()) + "[]";
		String r = t.getName();
		if (r.startsWith("java.lang."))
			r = r.substring(10);
		return r;
	}

	/**
	 * show lists public members, inherited ones included; otherwise only the members the class
	 * itself declares.
	 */
	public static String dec(Object o, boolean show) throws IllegalAccessException
	{
		Class c = o.getClass();
		StringBuilder r = new StringBuilder();
		r.append("\npublic " + c);
		r.append("\n{\n");

		Field[] fs = show ? c.getFields() : c.getDeclaredFields();
		for (int i = 0; i < fs.length; i++)
		{
			// If access cannot be granted, get throws IllegalAccessException, which ends the whole
			// call.
			fs[i].trySetAccessible();
			r.append("    " + Modifier.toString(fs[i].getModifiers()) + " " + f(fs[i].getType()) + " " + fs[i].getName() + "=\"" + fs[i].get(o) + "\";\n");
		}

		Method[] ms = show ? c.getMethods() : c.getDeclaredMethods();
		for (int i = 0; i < ms.length; i++)
		{
			r.append("    " + Modifier.toString(ms[i].getModifiers()));
			String rt = f(ms[i].getReturnType());
			r.append(" " + rt);
			r.append(" " + ms[i].getName() + "(");

			Class[] pts = ms[i].getParameterTypes();
			Object[] parameters = new Object[pts.length];
			for (int k = 0; k < pts.length; k++)
			{
				if (k > 0)
					r.append(",");
				String t = f(pts[k]);
				r.append(t + " par" + k);
				// Integer 0 stands in for all four numeric names, widened by invoke for long,
				// float and double; other parameter types get null.
				if (t.equals("int") || t.equals("long") || t.equals("float") || t.equals("double"))
					parameters[k] = new Integer(0);
				else if (t.equals("char"))
					parameters[k] = new Character('0');
				else if (t.equals("boolean"))
					parameters[k] = new Boolean(false);
			}
			r.append(")");

			Class[] es = ms[i].getExceptionTypes();
			if (es.length > 0)
			{
				r.append(" throws ");
				for (int k = 0; k < es.length; k++)
				{
					if (k > 0)
						r.append(",");
					r.append(es[k].getName());
				}
			}

			r.append("\n");
			r.append("    {\n");
			if (!"void".equals(rt))
			{
				try
				{
					// This runs real code on o; any failure, including an argument mismatch, lands
					// in the catch below.
					Object o2 = ms[i].invoke(o, parameters);
					r.append("        return ");
					if (o2 == null)
						r.append("null");
					else if (o2.getClass().isArray())
					{
						r.append("[");
						for (int k = 0; k < Array.getLength(o2); k++)
						{
							if (k > 0)
								r.append(",");
							r.append(Array.get(o2, k));
						}
						r.append("]");
					}
					else if (o2 instanceof Enumeration)
						r.append(MT.f((Enumeration) o2));
					else
					{
						// Strings are wrapped in double quotes, other values in spaces.
						char q = "String".equals(rt) ? '"' : ' ';
						r.append(q);
						r.append(o2);
						r.append(q);
					}
					r.append(";\n");
				}
				catch (Throwable e)
				{
					// Shows the cause wrapped by invoke, or <NULL> when the error has none, as for
					// an argument mismatch.
					Throwable te = e.getCause();
					r.append("        throws new Exception(\"" + (te == null ? "<NULL>" : te.toString()) + "\");\n");
				}
			}
			r.append("    }\n");
		}

		r.append("}\n");
		return r.toString();
	}

	/**
	 * Runs jad with f as working directory, reading its error output before waiting for the exit
	 * code, then recurses into each subdirectory. A directory whose listing returns null is
	 * reported and skipped.
	 */
	public static void jad(File f) throws Exception
	{
		File[] files = f.listFiles();
		if (files == null)
		{
			System.out.println("无权：" + f);
			return;
		}
		System.out.println("反解：" + f);

		Process p = new ProcessBuilder("jad -8 -o -s .java *.class".split(" ")).directory(f).start();
		String msg = new String(Filex.read(p.getErrorStream()));
		System.out.println(msg + p.waitFor());
		for (int i = 0; i < files.length; i++)
			if (!files[i].isFile())
				jad(files[i]);
	}

	public static void main(String[] args) throws Exception
	{
		jad(new File("Z:/WEB-INF/classes/"));
	}
}
