// Stand-in for the host platform: one search suggestion as sent to the web client.
package com.inet.remote.gui.shared.model;

import com.inet.search.SuggestedValue;

public class SuggestedEntry
{
    private String value;

    private String tag;

    private int count;

    public SuggestedEntry( SuggestedValue suggestedValue )
    {
        value = suggestedValue.getValue();
        tag = suggestedValue.getTag();
        count = suggestedValue.getCount();
    }

    public String getValue()
    {
        return value;
    }

    public String getTag()
    {
        return tag;
    }

    public int getCount()
    {
        return count;
    }
}
