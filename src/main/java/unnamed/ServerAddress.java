/*
 * Plain mutable holder pairing a server domain with its port number.
 */
package unnamed;

/**
 * A server domain and port.
 */
public class ServerAddress {
    public String domain;
    public int port;

    public ServerAddress() {
    }

    public ServerAddress(String domain, int port) {
        this.domain = domain;
        this.port = port;
    }
}
