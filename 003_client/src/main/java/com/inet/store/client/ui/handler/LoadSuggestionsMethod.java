package com.inet.store.client.ui.handler;

import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.remote.gui.shared.model.SuggestedEntry;
import com.inet.search.SuggestedValue;
import com.inet.store.client.internal.PluginConfigManager;
import com.inet.store.client.ui.data.LoadSuggestionsRequest;
import com.inet.store.client.ui.data.LoadSuggestionsResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The angular service method which collects suggestions based on the search term.
 */
public class LoadSuggestionsMethod extends ServiceMethod<LoadSuggestionsRequest, LoadSuggestionsResponse>
{

    /**
     * Collects available suggestions for the given search term.
     * 
     * @param request servlet request
     * @param response servlet response
     * @param data service request data
     * @return the matching suggestions
     * @throws IOException if anything goes wrong
     */
    public LoadSuggestionsResponse loadSuggestions( HttpServletRequest request, HttpServletResponse response,
                                                    LoadSuggestionsRequest data )
        throws IOException
    {
        // The beta flag selects which search engine is queried, so suggestions come only from the
        // chosen channel.
        boolean isBeta = data.isBetaVersions();
        List<SuggestedValue> matchingSuggestions = PluginConfigManager.getInstance()
                                                                      .getSearchEngine( isBeta )
                                                                      .getSuggestedValues( data.getSearchTerm(), null );
        ArrayList<SuggestedEntry> suggestions = new ArrayList<>();
        // Suggestions keep the order returned by the search engine; each one is wrapped unchanged
        // for the client.
        for( SuggestedValue suggestedValue : matchingSuggestions )
        {
            suggestions.add( new SuggestedEntry( suggestedValue ) );
        }
        return new LoadSuggestionsResponse( suggestions );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "store.loadsuggestions";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType()
    {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LoadSuggestionsResponse invoke( HttpServletRequest request, HttpServletResponse response, LoadSuggestionsRequest data )
        throws IOException
    {
        return loadSuggestions( request, response, data );
    }
}
