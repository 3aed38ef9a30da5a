package app.version;

/** The versions of the online service's message specification that requests can name. */
public enum XmlVersion {
    V1_12("1.12");

    public final String value;

    XmlVersion(String value) {
        this.value = value;
    }
}
