/*
 * Turns a Trino S3 file system configuration, an optional security mapping result and the
 * connector identity into an OxideS3ObjectStore, or into a failure carrying a reason when a
 * setting cannot be expressed. create rejects unsupported options first, then gets credentials
 * from prepareCredentials, which falls back to prepareStaticCredentialsFromConfig. It then lays
 * the mapping's endpoint, region and KMS key over the catalog values. Any value that differs from
 * the catalog configuration sets an override flag, which moves the store's scope from CATALOG to
 * DRIVER.
 */
package io.trino.filesystem.s3;

import io.trino.spi.cedrusdata.oxide.OxideConversionResult;
import io.trino.spi.cedrusdata.oxide.store.OxideObjectStore;
import io.trino.spi.cedrusdata.oxide.store.OxideObjectStoreScope;
import io.trino.spi.cedrusdata.oxide.store.OxideS3ObjectStore;
import io.trino.spi.security.ConnectorIdentity;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;

public class S3OxideObjectStore {
    /**
     * Only static methods are offered, so instances are never created.
     */
    private S3OxideObjectStore() {}

    /**
     * Checks run as proxy, canned ACL, credentials, then SSE, and the first failure is returned. A
     * later unsupported option is therefore not reported once an earlier check fails.
     */
    public static OxideConversionResult<OxideObjectStore> create(
            String catalog,
            S3FileSystemConfig config,
            Optional<S3SecurityMappingResult> mapping,
            ConnectorIdentity identity) {
        if (config.getHttpProxy() != null) {
            return OxideConversionResult.failure("S3 file system with proxy is not supported");
        }
        if (config.getCannedAcl() != S3FileSystemConfig.ObjectCannedAcl.NONE) {
            return OxideConversionResult.failure("S3 file system with canned ACL is not supported");
        }

        OxideConversionResult<CredentialsResult> credentialsResult = prepareCredentials(config, mapping, identity);
        if (!credentialsResult.success()) {
            return OxideConversionResult.failure(credentialsResult.failureReason());
        }
        Credentials credentials = credentialsResult.result().credentials;
        // The flag starts from the credentials outcome; the endpoint, region and KMS checks below
        // can only set it, never clear it.
        boolean catalogSettingsOverride = credentialsResult.result().override;

        Optional<String> endpoint = Optional.ofNullable(config.getEndpoint());
        if (mapping.isPresent() && mapping.get().endpoint().isPresent()) {
            // Both sides are Optionals, so a null config endpoint becomes Optional.empty(). That
            // differs from a mapped Optional.of(x) and sets the override, while a mapped endpoint
            // equal to the config one leaves the flag alone.
            if (!Objects.equals(endpoint, mapping.get().endpoint())) {
                endpoint = mapping.get().endpoint();
                catalogSettingsOverride = true;
            }
        }
        String region = config.getRegion();
        if (mapping.isPresent() && mapping.get().region().isPresent()) {
            // The config region may be null; Objects.equals treats null as unequal to any mapped
            // region, so a mapped region then counts as an override.
            if (!Objects.equals(region, mapping.get().region().get())) {
                region = mapping.get().region().get();
                catalogSettingsOverride = true;
            }
        }
        Optional<String> kmsKeyId;
        if (mapping.isPresent() && mapping.get().kmsKeyId().isPresent()) {
            kmsKeyId = mapping.get().kmsKeyId();
            // A mapped key is an override unless the catalog already uses KMS with that same key
            // id; for example, SSE type NONE plus mapped key k sets the flag.
            if (config.getSseType() != S3FileSystemConfig.S3SseType.KMS || !Objects.equals(config.getSseKmsKeyId(), mapping.get().kmsKeyId().get())) {
                catalogSettingsOverride = true;
            }
        } else {
            // With no mapped key the SSE type decides: NONE means no key, KMS requires a
            // configured key id, and any other type fails.
            switch (config.getSseType()) {
                case NONE -> kmsKeyId = Optional.empty();
                case KMS -> {
                    if (config.getSseKmsKeyId() == null) {
                        return OxideConversionResult.failure("S3 file system KMS key is not set");
                    }
                    kmsKeyId = Optional.of(config.getSseKmsKeyId());
                }
                default -> {
                    return OxideConversionResult.failure("S3 file system with SSE type \"" + config.getSseType() + "\" is not supported");
                }
            }
        }

        // Durations are rounded to whole nanoseconds; the region is wrapped because the config
        // value may be null.
        OxideS3ObjectStore objectStore = new OxideS3ObjectStore(
                catalog,
                catalogSettingsOverride ? OxideObjectStoreScope.DRIVER : OxideObjectStoreScope.CATALOG,
                endpoint,
                Optional.ofNullable(region),
                config.isPathStyleAccess(),
                credentials.accessKey,
                credentials.secretKey,
                credentials.token,
                kmsKeyId,
                config.isSupportsExclusiveCreate(),
                config.isRequesterPays(),
                config.getMaxErrorRetries(),
                config.getSocketConnectTimeout().map(timeout -> timeout.roundTo(TimeUnit.NANOSECONDS)),
                config.getSocketReadTimeout().map(timeout -> timeout.roundTo(TimeUnit.NANOSECONDS)),
                config.getMaxConnections(),
                config.getConnectionMaxIdleTime().map(connectionMaxIdle -> connectionMaxIdle.roundTo(TimeUnit.NANOSECONDS)),
                config.getOxideParallelism());
        return OxideConversionResult.success(objectStore);
    }

    /**
     * Sources are tried in order: the identity's extra credentials, then the mapping, then the
     * static catalog keys. Static credentials are computed first in every case, so the two
     * per-user branches can compare against them.
     */
    private static OxideConversionResult<CredentialsResult> prepareCredentials(S3FileSystemConfig config, Optional<S3SecurityMappingResult> mapping, ConnectorIdentity identity) {
        OxideConversionResult<Credentials> staticCredentialsResult = prepareStaticCredentialsFromConfig(config);

        Optional<AwsCredentialsProvider> extraAwsCredentialsProvider = S3Context.credentialsProviderFromIdentity(identity);
        if (extraAwsCredentialsProvider.isPresent()) {
            AwsCredentials extraCredentials = extraAwsCredentialsProvider.get().resolveCredentials();
            Credentials extraCredentialsResult;
            // Basic credentials carry no session token; session credentials carry one when the
            // token is non-null.
            if (extraCredentials instanceof AwsBasicCredentials awsBasicCredentials) {
                extraCredentialsResult = new Credentials(awsBasicCredentials.accessKeyId(), awsBasicCredentials.secretAccessKey(), Optional.empty());
            } else if (extraCredentials instanceof AwsSessionCredentials awsSessionCredentials) {
                extraCredentialsResult = new Credentials(awsSessionCredentials.accessKeyId(), awsSessionCredentials.secretAccessKey(), Optional.ofNullable(awsSessionCredentials.sessionToken()));
            } else {
                return OxideConversionResult.failure("user's extra credentials produced unsupported S3 credentials supplier \"" + extraCredentials.getClass() + "\"");
            }
            // Override is true when the catalog has no usable static keys or the record comparison
            // differs. Equal keys with a session token still differ, since Optional.of(t) is not
            // Optional.empty().
            boolean override = !staticCredentialsResult.success() || !extraCredentialsResult.equals(staticCredentialsResult.result());
            return OxideConversionResult.success(new CredentialsResult(extraCredentialsResult, override));
        }

        if (mapping.isPresent()) {
            if (mapping.get().iamRole().isPresent()) {
                // A mapped IAM role is rejected even when the mapping also supplies credentials,
                // because it is checked first.
                return OxideConversionResult.failure("S3 file system with STS credentials is not supported");
            }
            if (mapping.get().credentials().isPresent()) {
                AwsCredentials mappingCredentials = mapping.get().credentials().get();
                Credentials mappingCredentialsResult;
                if (mappingCredentials instanceof AwsBasicCredentials awsBasicCredentials) {
                    mappingCredentialsResult = new Credentials(awsBasicCredentials.accessKeyId(), awsBasicCredentials.secretAccessKey(), Optional.empty());
                } else if (mappingCredentials instanceof AwsSessionCredentials awsSessionCredentials) {
                    mappingCredentialsResult = new Credentials(awsSessionCredentials.accessKeyId(), awsSessionCredentials.secretAccessKey(), Optional.ofNullable(awsSessionCredentials.sessionToken()));
                } else {
                    return OxideConversionResult.failure("S3 file system mapping produced unsupported S3 credentials supplier \"" + mappingCredentials.getClass() + "\"");
                }
                boolean override = !staticCredentialsResult.success() || !mappingCredentialsResult.equals(staticCredentialsResult.result());
                return OxideConversionResult.success(new CredentialsResult(mappingCredentialsResult, override));
            }
        }

        // Only this path yields override false; a static failure passes through map unchanged.
        return staticCredentialsResult.map(credentials -> new CredentialsResult(credentials, false));
    }

    private static OxideConversionResult<Credentials> prepareStaticCredentialsFromConfig(S3FileSystemConfig config) {
        // Checks run as web identity, IAM role, access key, then secret key; the first unmet one
        // is reported. The resulting credentials never have a session token.
        if (config.isUseWebIdentityTokenCredentialsProvider()) {
            return OxideConversionResult.failure("S3 file system with web identity token credentials is not supported");
        }
        if (config.getIamRole() != null) {
            return OxideConversionResult.failure("S3 file system with STS credentials is not supported");
        }
        if (config.getAwsAccessKey() == null) {
            return OxideConversionResult.failure("S3 file system access key is not set");
        }
        if (config.getAwsSecretKey() == null) {
            return OxideConversionResult.failure("S3 file system secret key is not set");
        }
        return OxideConversionResult.success(new Credentials(config.getAwsAccessKey(), config.getAwsSecretKey(), Optional.empty()));
    }

    /**
     * Override being true means the credentials came from the identity or mapping and do not match
     * the catalog's own.
     */
    private record CredentialsResult(Credentials credentials, boolean override) {}

    /**
     * The generated equals compares the access key, secret key and token together, which the
     * override checks rely on.
     */
    private record Credentials(String accessKey, String secretKey, Optional<String> token) {}
}
