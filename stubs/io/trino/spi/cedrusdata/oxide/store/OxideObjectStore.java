// Stand-in for the query engine's SPI: an object store handed to the native store.
package io.trino.spi.cedrusdata.oxide.store;

public interface OxideObjectStore {}
