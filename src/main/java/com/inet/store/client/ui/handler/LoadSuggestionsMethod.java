package com.inet.store.client.ui.handler;

import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.remote.gui.shared.model.SuggestedEntry;
import com.inet.search.SuggestedValue;
import com.inet.store.client.internal.PluginConfigManager;
import com.inet.store.client.ui.data.LoadSuggestionsRequest;
import com.inet.store.client.ui.data.LoadSuggestionsResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Service method "store.loadsuggestions" that converts the search engine's suggestions into the
 * shared UI model.
 */
public class LoadSuggestionsMethod
        extends ServiceMethod<LoadSuggestionsRequest, LoadSuggestionsResponse> {

    public LoadSuggestionsMethod() {
        super();
    }

    /**
     * Service method for loading search suggestions.
     * 
     * @param req The servlet request.
     * @param resp The servlet response.
     * @param requestObject The request data.
     * @return The service response.
     * @throws IOException If there is a problem during request handling.
     */
    public LoadSuggestionsResponse loadSuggestions(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
                                            LoadSuggestionsRequest requestObject) throws IOException {

        boolean betaVersions = requestObject.isBetaVersions();
        // Each channel has its own search engine, so beta and non-beta requests can return
        // different suggestions.
        List<SuggestedValue> suggestedValues = PluginConfigManager.getInstance().getSearchEngine(betaVersions).getSuggestedValues(requestObject.getSearchTerm(), null);
        // convert the suggestions to the shared model
        ArrayList<SuggestedEntry> suggestions = new ArrayList<>();
        // The output keeps the order returned by the search engine.
        for (SuggestedValue value : suggestedValues) {
            suggestions.add(new SuggestedEntry(value));
        }
        return new LoadSuggestionsResponse(suggestions);
    }

    @Override
    public String getMethodName() {
        return "store.loadsuggestions";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    @Override
    public Object invoke(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, Object param) throws IOException {
        return loadSuggestions(req, resp, (LoadSuggestionsRequest)param);
    }

}
