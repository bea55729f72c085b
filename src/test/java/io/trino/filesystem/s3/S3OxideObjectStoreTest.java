/*
 * Tests S3OxideObjectStore.create, which returns either a built S3 store description or a failure
 * reason. Helpers build a config with catalog keys, an identity with extra credentials, and
 * security mapping results of two shapes. store() asserts success and casts the result, while
 * failure() returns the reason. The cases cover settings passed through, refused settings, KMS
 * encryption, and how user keys or mapped values choose between catalog scope and driver scope.
 */
package io.trino.filesystem.s3;

import io.airlift.units.Duration;
import io.trino.spi.cedrusdata.oxide.OxideConversionResult;
import io.trino.spi.cedrusdata.oxide.store.OxideObjectStore;
import io.trino.spi.cedrusdata.oxide.store.OxideS3ObjectStore;
import io.trino.spi.security.ConnectorIdentity;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;

import static io.trino.filesystem.s3.S3FileSystemConfig.S3SseType.KMS;
import static io.trino.spi.cedrusdata.oxide.store.OxideObjectStoreScope.CATALOG;
import static io.trino.spi.cedrusdata.oxide.store.OxideObjectStoreScope.DRIVER;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class S3OxideObjectStoreTest {
    /**
     * Has no extra credentials, so keys can only come from the config or the mapping.
     */
    private static final ConnectorIdentity NO_KEYS = new ConnectorIdentity("user", Map.of());

    @Test
    void catalogKeysCarryEverySetting() {
        // Timeouts of 2 and 5 ms must appear as 2,000,000 and 5,000,000 nanoseconds. The idle time
        // is never set, so it stays empty.
        S3FileSystemConfig config = catalogKeys().setEndpoint("endpoint").setRegion("region").setPathStyleAccess(true).setSupportsExclusiveCreate(true)
                .setRequesterPays(true).setMaxErrorRetries(3).setMaxConnections(7).setOxideParallelism(4)
                .setSocketConnectTimeout(new Duration(2, MILLISECONDS)).setSocketReadTimeout(new Duration(5, MILLISECONDS));
        // Catalog keys with no mapping and no user keys give catalog scope, with no session token
        // and no KMS key.
        assertEquals(new OxideS3ObjectStore("catalog", CATALOG, Optional.of("endpoint"), Optional.of("region"), true, "access", "secret", Optional.empty(),
                        Optional.empty(), true, true, 3, Optional.of(2_000_000L), Optional.of(5_000_000L), 7, Optional.empty(), 4),
                store(config, Optional.empty(), NO_KEYS));
    }

    @Test
    void unsupportedCatalogSettingsAreRefused() {
        // Each expected reason is paired with a config that must be refused. The last two pairs
        // show that a lone secret key or a lone access key fails, each naming the missing one.
        Map.of("S3 file system with proxy is not supported", catalogKeys().setHttpProxy("proxy:8080"),
                "S3 file system with canned ACL is not supported", catalogKeys().setCannedAcl(S3FileSystemConfig.ObjectCannedAcl.PRIVATE),
                "S3 file system with web identity token credentials is not supported", catalogKeys().setUseWebIdentityTokenCredentialsProvider(true),
                "S3 file system with STS credentials is not supported", catalogKeys().setIamRole("role"),
                "S3 file system access key is not set", new S3FileSystemConfig().setAwsSecretKey("secret"),
                "S3 file system secret key is not set", new S3FileSystemConfig().setAwsAccessKey("access"))
                .forEach((reason, config) -> assertEquals(reason, failure(config, Optional.empty())));
    }

    @Test
    void encryption() {
        assertEquals(Optional.of("key"), store(catalogKeys().setSseType(KMS).setSseKmsKeyId("key"), Optional.empty(), NO_KEYS).kmsKeyId());
        // KMS without a key id fails, and the server-managed S3 mode is refused outright.
        assertEquals("S3 file system KMS key is not set", failure(catalogKeys().setSseType(KMS), Optional.empty()));
        assertEquals("S3 file system with SSE type \"S3\" is not supported", failure(catalogKeys().setSseType(S3FileSystemConfig.S3SseType.S3), Optional.empty()));
    }

    @Test
    void userKeysReplaceCatalogKeys() {
        // User keys whose access key differs from the catalog's give driver scope and carry the
        // user's session token.
        OxideS3ObjectStore store = store(catalogKeys(), Optional.empty(), user("user", Optional.of("token")));
        assertEquals(List.of(DRIVER, "user", Optional.of("token")), List.of(store.scope(), store.accessKey(), store.sessionToken()));
        // User keys equal to the catalog's access and secret, with no token, keep catalog scope.
        assertEquals(CATALOG, store(catalogKeys(), Optional.empty(), user("access", Optional.empty())).scope());
        // With a role both in the config and in the mapping, user keys still produce a store,
        // scoped to the driver.
        assertEquals(DRIVER, store(new S3FileSystemConfig().setIamRole("role"), mapping(null, "role"), user("access", Optional.empty())).scope());
    }

    @Test
    void mappingCredentialsReplaceCatalogKeys() {
        OxideS3ObjectStore store = store(catalogKeys(), mapping(AwsSessionCredentials.create("mapped", "secret", "token"), null), NO_KEYS);
        assertEquals(List.of(DRIVER, "mapped", Optional.of("token")), List.of(store.scope(), store.accessKey(), store.sessionToken()));
        // Mapped basic credentials equal to the catalog keys keep catalog scope. The same
        // credentials on a config without keys give driver scope.
        assertEquals(CATALOG, store(catalogKeys(), mapping(AwsBasicCredentials.create("access", "secret"), null), NO_KEYS).scope());
        assertEquals(DRIVER, store(new S3FileSystemConfig(), mapping(AwsBasicCredentials.create("access", "secret"), null), NO_KEYS).scope());

        // Mapped credentials together with a mapped role are refused as STS.
        assertEquals("S3 file system with STS credentials is not supported", failure(catalogKeys(), mapping(AwsBasicCredentials.create("access", "secret"), "role")));
        // A credentials type that is neither basic nor session credentials. Only the prefix of the
        // failure message is asserted.
        AwsCredentials otherType = new AwsCredentials() {
            @Override
            public String accessKeyId() {
                return "access";
            }

            @Override
            public String secretAccessKey() {
                return "secret";
            }
        };
        assertTrue(failure(catalogKeys(), mapping(otherType, null)).startsWith("S3 file system mapping produced unsupported S3 credentials supplier"));
    }

    @Test
    void mappingEndpointRegionAndKmsKeyOverrideOnlyWhenTheyDiffer() {
        S3FileSystemConfig config = catalogKeys().setEndpoint("endpoint").setRegion("region").setSseType(KMS).setSseKmsKeyId("key");
        // A mapping that repeats the config's endpoint, region and KMS key changes nothing, so
        // scope stays catalog.
        assertEquals(CATALOG, store(config, mapping("endpoint", "region", "key"), NO_KEYS).scope());
        // Each list differs from the config in exactly one position. That single change is enough
        // for driver scope, and all three mapped values must reach the store.
        for (List<String> differing : List.of(List.of("other", "region", "key"), List.of("endpoint", "other", "key"), List.of("endpoint", "region", "other"))) {
            OxideS3ObjectStore store = store(config, mapping(differing.get(0), differing.get(1), differing.get(2)), NO_KEYS);
            assertEquals(List.of(DRIVER, differing), List.of(store.scope(), List.of(store.endpoint().get(), store.region().get(), store.kmsKeyId().get())));
        }
        // Turning off SSE changes config in place, so this check must stay last. With SSE off the
        // mapped KMS key no longer matches, and scope becomes driver.
        assertEquals(DRIVER, store(config.setSseType(S3FileSystemConfig.S3SseType.NONE), mapping("endpoint", "region", "key"), NO_KEYS).scope());
    }

    private static S3FileSystemConfig catalogKeys() {
        return new S3FileSystemConfig().setAwsAccessKey("access").setAwsSecretKey("secret");
    }

    private static ConnectorIdentity user(String accessKey, Optional<String> sessionToken) {
        // Copied into a HashMap because Map.of is immutable and the token may still be added.
        Map<String, String> extraCredentials = new HashMap<>(Map.of(S3Context.EXTRA_CREDENTIALS_ACCESS_KEY, accessKey, S3Context.EXTRA_CREDENTIALS_SECRET_KEY, "secret"));
        sessionToken.ifPresent(token -> extraCredentials.put(S3Context.EXTRA_CREDENTIALS_SESSION_TOKEN, token));
        return new ConnectorIdentity("user", extraCredentials);
    }

    private static Optional<S3SecurityMappingResult> mapping(AwsCredentials credentials, String iamRole) {
        // Holds credentials and a role only, either of which may be null and becomes empty.
        return Optional.of(new S3SecurityMappingResult(Optional.ofNullable(credentials), Optional.ofNullable(iamRole), Optional.empty(), Optional.empty(), Optional.empty()));
    }

    private static Optional<S3SecurityMappingResult> mapping(String endpoint, String region, String kmsKeyId) {
        // Optional.of throws on null, so all three values must be given.
        return Optional.of(new S3SecurityMappingResult(Optional.empty(), Optional.empty(), Optional.of(kmsKeyId), Optional.of(endpoint), Optional.of(region)));
    }

    private static OxideS3ObjectStore store(S3FileSystemConfig config, Optional<S3SecurityMappingResult> mapping, ConnectorIdentity identity) {
        OxideConversionResult<OxideObjectStore> result = S3OxideObjectStore.create("catalog", config, mapping, identity);
        // The failure reason is the assertion message, so an unexpected refusal shows why.
        assertTrue(result.success(), result.failureReason());
        return (OxideS3ObjectStore) result.result();
    }

    private static String failure(S3FileSystemConfig config, Optional<S3SecurityMappingResult> mapping) {
        // Always uses NO_KEYS, so refusals are checked without user credentials.
        return S3OxideObjectStore.create("catalog", config, mapping, NO_KEYS).failureReason();
    }
}
