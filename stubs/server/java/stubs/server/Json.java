/*
 * Part of the backend stand-in (stands in for the channel's server): a tiny JSON writer, JDK only,
 * so the stand-in runs with a plain `java` and no org.json on the class path.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json
{
	private Json() {}

	/** An object from name, value pairs, in that order. */
	static Map<String, Object> obj(Object... kv)
	{
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for(int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static List<Object> list()
	{
		return new ArrayList<Object>();
	}

	static String write(Object o)
	{
		StringBuilder sb = new StringBuilder();
		write(sb, o);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object o)
	{
		if(o == null)
			sb.append("null");
		else if(o instanceof Map)
		{
			sb.append('{');
			boolean first = true;
			for(Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
			{
				if(!first)
					sb.append(',');
				first = false;
				string(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		}
		else if(o instanceof List)
		{
			sb.append('[');
			boolean first = true;
			for(Object v : (List<?>) o)
			{
				if(!first)
					sb.append(',');
				first = false;
				write(sb, v);
			}
			sb.append(']');
		}
		else if(o instanceof Number || o instanceof Boolean)
			sb.append(o);
		else
			string(sb, o.toString());
	}

	private static void string(StringBuilder sb, String s)
	{
		sb.append('"');
		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch(c)
			{
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if(c < 0x20)
						sb.append(String.format("\\u%04x", (int) c));
					else
						sb.append(c);
			}
		}
		sb.append('"');
	}
}
