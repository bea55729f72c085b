// Stand-in for the query engine's SPI: the S3 object store description; timeouts are in nanoseconds.
package io.trino.spi.cedrusdata.oxide.store;

import java.util.Optional;

public record OxideS3ObjectStore(
        String catalog,
        OxideObjectStoreScope scope,
        Optional<String> endpoint,
        Optional<String> region,
        boolean pathStyleAccess,
        String accessKey,
        String secretKey,
        Optional<String> sessionToken,
        Optional<String> kmsKeyId,
        boolean supportsExclusiveCreate,
        boolean requesterPays,
        int maxErrorRetries,
        Optional<Long> connectTimeout,
        Optional<Long> readTimeout,
        int maxConnections,
        Optional<Long> connectionMaxIdleTime,
        int parallelism)
        implements OxideObjectStore {}
