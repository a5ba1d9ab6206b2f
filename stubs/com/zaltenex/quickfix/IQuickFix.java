// Replacement of the missing IDE framework's IQuickFix: a quick fix that names itself and the marker attributes it needs.
package com.zaltenex.quickfix;

import java.util.Map;

public interface IQuickFix {
	String getID();
	Map<String, Object> getAttributes();
}
