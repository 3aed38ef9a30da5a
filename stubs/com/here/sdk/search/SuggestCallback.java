package com.here.sdk.search;

import java.util.List;

/**
 * Stand-in for the HERE SDK (see SearchEngine): the answer to a suggestion request.
 */
public interface SuggestCallback {
    void onSuggestCompleted(SearchError error, List<Suggestion> suggestions);
}
