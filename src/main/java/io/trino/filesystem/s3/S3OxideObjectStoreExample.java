/*
 * Builds one config with static catalog keys and a region, then prints the conversion result for
 * three identities and settings: a user without extra credentials, a user sending their own keys,
 * and a config with an HTTP proxy. No security mapping is passed in any case.
 */
package io.trino.filesystem.s3;

import io.trino.spi.security.ConnectorIdentity;

import java.util.Map;
import java.util.Optional;

/**
 * Converts a few catalog settings and prints each store, or why it could not be made.
 */
public class S3OxideObjectStoreExample {
    public static void main(String[] args) {
        S3FileSystemConfig config = new S3FileSystemConfig()
                .setAwsAccessKey("catalog-access")
                .setAwsSecretKey("catalog-secret")
                .setRegion("us-east-1");
        ConnectorIdentity user = new ConnectorIdentity("alice", Map.of());
        ConnectorIdentity userWithKeys = new ConnectorIdentity("bob", Map.of(
                S3Context.EXTRA_CREDENTIALS_ACCESS_KEY, "bob-access",
                S3Context.EXTRA_CREDENTIALS_SECRET_KEY, "bob-secret"));

        System.out.println(S3OxideObjectStore.create("catalog keys", config, Optional.empty(), user));
        System.out.println(S3OxideObjectStore.create("user keys", config, Optional.empty(), userWithKeys));
        // setHttpProxy changes config in place, so this call must stay last or the earlier cases
        // would also carry the proxy.
        System.out.println(S3OxideObjectStore.create("proxy", config.setHttpProxy("proxy:8080"), Optional.empty(), user));
    }
}
