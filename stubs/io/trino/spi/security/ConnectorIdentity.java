// Stand-in for the query engine's SPI: the query user and the extra credentials sent with the query.
package io.trino.spi.security;

import java.util.Map;

public record ConnectorIdentity(String user, Map<String, String> extraCredentials) {}
