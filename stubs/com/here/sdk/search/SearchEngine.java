package com.here.sdk.search;

import com.here.sdk.core.errors.InstantiationErrorException;

import java.util.Collections;

/**
 * Stand-in for the HERE SDK's search engine (proprietary, served by no registry; its search runs
 * on HERE's servers, which can't be had here): every suggestion request completes with
 * SearchError.SERVICE_UNAVAILABLE and no suggestions.
 */
public class SearchEngine {

    public SearchEngine() throws InstantiationErrorException {
    }

    public void suggestByText(TextQuery query, SearchOptions options, SuggestCallback callback) {
        // The callback runs at once, inside this call, unlike the HERE SDK, which answers a
        // suggestion request asynchronously.
        callback.onSuggestCompleted(SearchError.SERVICE_UNAVAILABLE, Collections.<Suggestion>emptyList());
    }
}
