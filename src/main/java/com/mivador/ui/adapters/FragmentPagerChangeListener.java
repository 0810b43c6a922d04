/*
 * Notified with a fragment's tag when a pager instantiates or destroys it.
 */
package com.mivador.ui.adapters;

public interface FragmentPagerChangeListener {
    void instantiate(String tag);
    void destroy(String tag);
}
