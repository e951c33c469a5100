package com.velrotor.reader.model.content.search;

import java.io.Serializable;

/**
 * The snippet of an archive search hit: the text around the hit (HTML) and/or the URL of an image of it.
 */
public class ArchiveSearchResultSnippet implements Serializable {

    private final String snippet;
    private final String snippetURL;

    public ArchiveSearchResultSnippet(String snippet, String snippetURL) {
        this.snippet = snippet;
        this.snippetURL = snippetURL;
    }

    public String getSnippet() {
        return snippet;
    }

    public String getSnippetURL() {
        return snippetURL;
    }
}
