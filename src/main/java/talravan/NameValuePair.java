/*
 * Immutable name/value pair for the HttpClient NameValuePair interface; construction rejects a
 * null name, while the value may be null.
 */
package talravan;

public class NameValuePair implements org.apache.http.NameValuePair {

    private final String name;
    private final String value;

    public NameValuePair(final String name, final String value) {
        super();
        if (name == null) {
            throw new IllegalArgumentException("Name may not be null");
        }
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getValue() {
        return this.value;
    }
}
