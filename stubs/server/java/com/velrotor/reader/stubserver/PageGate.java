/*
 * Part of the stand-in for the publisher's content server: NOT the real service. For tests, it holds the
 * answers for page files (/page/…) as a slow network would, so that a download can be seen unfinished.
 */
package com.velrotor.reader.stubserver;

import com.sun.net.httpserver.HttpHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the page files (/page/…) of the pages from a given one on, until released. Open by default.
 */
public final class PageGate {

    private static final Pattern PAGE = Pattern.compile("-(\\d+)\\.(vec|png)$");

    private int from = Integer.MAX_VALUE;

    /** Holds the files of this page and the following ones; those of earlier pages go. */
    public synchronized void holdFrom(final int page) {
        from = page;
        notifyAll();
    }

    /** Lets every page file go. */
    public void release() {
        holdFrom(Integer.MAX_VALUE);
    }

    /** The handler, answering a page file once the gate lets it go. */
    HttpHandler wrap(final HttpHandler handler) {
        return exchange -> {
            final Matcher matcher = PAGE.matcher(exchange.getRequestURI().getPath());
            if (matcher.find()) {
                await(Integer.parseInt(matcher.group(1)));
            }
            handler.handle(exchange);
        };
    }

    private synchronized void await(final int page) {
        try {
            while (page >= from) {
                wait();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
