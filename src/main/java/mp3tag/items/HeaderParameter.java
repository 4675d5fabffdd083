package mp3tag.items;

/**
 * A request header, sent with a json request
 */
public class HeaderParameter {
    private final String name;
    private final String value;

    /**
     * @param name  the header name
     * @param value the header value
     */
    public HeaderParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * @return the header name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the header value
     */
    public String getValue() {
        return value;
    }
}
