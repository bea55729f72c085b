// Stand-in for the query engine's SPI: whether a store is shared by the catalog or built for one driver.
package io.trino.spi.cedrusdata.oxide.store;

public enum OxideObjectStoreScope {
    CATALOG,
    DRIVER,
}
