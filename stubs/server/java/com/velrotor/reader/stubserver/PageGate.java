package com.velrotor.reader.stubserver;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Holds the page files after the first page (R5) while closed, so that a test sees an edition's download under
 * way: page 1 is there, the rest waits until {@link #open()}. Open unless a test closes it.
 */
public final class PageGate extends Filter {

    private static final Pattern LATER_PAGE = Pattern.compile("/page/.*-(\\d+)\\.(vec|png)");

    private boolean closed;

    public synchronized void close() {
        closed = true;
    }

    public synchronized void open() {
        closed = false;
        notifyAll();
    }

    @Override
    public void doFilter(final HttpExchange exchange, final Chain chain) throws IOException {
        final java.util.regex.Matcher page = LATER_PAGE.matcher(exchange.getRequestURI().getPath());
        if (page.matches() && Integer.parseInt(page.group(1)) > 1) {
            synchronized (this) {
                while (closed) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
        chain.doFilter(exchange);
    }

    @Override
    public String description() {
        return "holds the pages after the first while closed";
    }
}
