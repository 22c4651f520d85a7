/*
 * Names the two server interfaces; each constant carries a fixed string identifier that
 * getIdentifier returns.
 */
package ch.schiller.semaserver.util;

public enum EServerInterfaceType {
    Public("public"),
    Private("rest");

    private final String identifier;

    private EServerInterfaceType(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }
}
