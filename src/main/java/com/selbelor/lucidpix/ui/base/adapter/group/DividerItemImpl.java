/*
 * Divider entry for ThreeDFrameGroupAdapter's list; getId always returns "JustDivider", and it
 * holds the adapter it was built with.
 */
package com.selbelor.lucidpix.ui.base.adapter.group;

public final class DividerItemImpl implements ThreeDFrameGroupAdapter.DividerItem
{
    final ThreeDFrameGroupAdapter adapter;
    
    public DividerItemImpl(final ThreeDFrameGroupAdapter adapter) {
        this.adapter = adapter;
    }
    
    @Override
    public final String getId() {
        return "JustDivider";
    }
}
