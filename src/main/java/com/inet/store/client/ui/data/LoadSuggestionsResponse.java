package com.inet.store.client.ui.data;

import com.inet.annotations.JsonData;
import com.inet.remote.gui.shared.model.SuggestedEntry;

import java.util.ArrayList;

/**
 * Response to a {@link LoadSuggestionsRequest}.
 */
@JsonData
public class LoadSuggestionsResponse
{

    /**
     * Serialized as-is. It may be empty or null.
     */
    private ArrayList<SuggestedEntry> values;

    /**
     * Creates a new instance of this data object.
     *
     * @param values the suggested entries
     */
    public LoadSuggestionsResponse( ArrayList<SuggestedEntry> values )
    {
        this.values = values;
    }
}
