// Stand-in for the Instreamatic Adman SDK (not served), with only the members that the plugin calls.
package com.instreamatic.adman.variable;

import java.util.Map;

/** The site's own variables, sent along with each ad request. */
public class AdmanVariable {
    public final Map<String, Object> values;

    public AdmanVariable(Map<String, Object> values) {
        this.values = values;
    }
}
