package com.here.sdk.search;

import com.here.sdk.core.LanguageCode;

/**
 * Stand-in for the HERE SDK (see SearchEngine): how many results, in which language.
 */
public class SearchOptions {
    public Integer maxItems;
    public LanguageCode languageCode;
}
