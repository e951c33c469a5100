/*
 * Part of the stand-in for the publisher's content server: NOT the real service. For tests, it holds the
 * answers of one path (/region, /authenticate, …) as a slow network would, so that a request can be seen unanswered.
 */
package com.velrotor.reader.stubserver;

import com.sun.net.httpserver.HttpHandler;

/**
 * Holds the answers of a path until released. Open by default.
 */
public final class PathGate {

    private String held;

    /** Holds the answers of this path; those of the others go. */
    public synchronized void hold(final String path) {
        held = path;
        notifyAll();
    }

    /** Lets every answer go. */
    public void release() {
        hold(null);
    }

    /** The handler, answering once the gate lets the request's path go. */
    HttpHandler wrap(final HttpHandler handler) {
        return exchange -> {
            await(exchange.getRequestURI().getPath());
            handler.handle(exchange);
        };
    }

    private synchronized void await(final String path) {
        try {
            while (path.equals(held)) {
                wait();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
