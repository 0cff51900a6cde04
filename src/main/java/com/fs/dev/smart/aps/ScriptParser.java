package com.fs.dev.smart.aps;

import java.util.Hashtable;
import java.util.Map;

public class ScriptParser {

	// objects may be null
	public static Object getVariableFromMaps(String var, Map transientVars) {
		String actualVar;
		int firstDot;
		Object o;

		if ( var == null || var.trim().equals("") ) {
			return var;
		}

		if ( transientVars==null ) {
			return var;
		}

		firstDot = var.indexOf('.');

		if (firstDot != -1) {
			actualVar = var.substring(0, firstDot);
		} else {
			actualVar = var;
		}

		// only the part before the first dot is looked up
		o = transientVars.get(actualVar);

		return o;
	}

	public static void main(String[] args) {
		Hashtable hat = new Hashtable();
		hat.put("caller", "ABC");
		hat.put("approver1", "DEF");
		hat.put("approver2", "GHI");
		hat.put("approver3", "JKL");
		String text1 = "${caller}";
		String text2 = "${approver1},${approver2},${approver3}";
		String text3 = "Hello ${caller} this is the detail by ${viewer}";
		System.out.println(translateVariables(text1, hat));
		System.out.println(translateVariables(text2, hat));
		System.out.println(translateVariables("${reveiwer}", hat));
		System.out.println(translateVariables("reviewer", hat));
		System.out.println(translateVariables(text3, hat));
	}

	// objects may be null
	public static Object translateVariables(String s, Map transientVars) {
		int x, y;
		String var, t;
		Object o;

		if (s == null || s.trim().equals("") == true)
			return s;

		t = s.trim();
		// A lone "${foo}" returns the mapped object itself, which may be non-String or null, e.g.
		// "${caller}" gives "ABC". Surrounding spaces are dropped.
		if (t.startsWith("${") == true && t.endsWith("}") == true && t.indexOf('$', 1) == -1) {
			// string is of the form "${foo}"
			// return exactly what foo maps to
			var = t.substring(2, t.length() - 1);
			return getVariableFromMaps(var, transientVars);
		}

		// Each pass replaces the first placeholder and rescans from the start, so placeholders
		// inside substituted values expand too. Unknown names vanish: "by ${viewer}" becomes "by
		// ".
		while (true) {
			x = s.indexOf("${");
			y = s.indexOf("}", x);
			if (x == -1 || y == -1) {
				// no "${" exists or "${" exists but no "}"
				break;
			}
			var = s.substring(x + 2, y);
			t=null;
			o = getVariableFromMaps(var, transientVars);
			if( o!=null ) {
				t = o.toString();
			}

			if (t != null) {
				s = s.substring(0, x) + t + s.substring(y + 1);
			} else {
				// x and y are the first and last indices of
				// a "${...}" construct
				s = s.substring(0, x) + s.substring(y + 1);
			}
		}
		return s;
	}
}
