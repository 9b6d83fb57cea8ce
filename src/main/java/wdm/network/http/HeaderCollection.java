package wdm.network.http;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Request headers in their order; names are matched without regard to case. */
public class HeaderCollection {

    /**
     * Duplicate names are kept, in the order they were added.
     */
    private final List<HttpHeader> headers = new ArrayList<>();

    public void addHeader(HttpHeader header) {
        headers.add(header);
    }

    public void addHeader(String name, String value) {
        headers.add(new HttpHeader(name, value));
    }

    public boolean containsHeader(String name) {
        return getValue(name) != null;
    }

    /** The value of the first header of that name, or null. */
    public String getValue(String name) {
        for (HttpHeader h : headers) {
            // Headers with a null name are skipped. The first match wins over later duplicates.
            if (h.getName() != null && h.getName().equalsIgnoreCase(name)) return h.getValue();
        }
        return null;
    }

    /**
     * Iterates the live list in insertion order.
     */
    public Iterator<HttpHeader> getAll() {
        return headers.iterator();
    }
}
