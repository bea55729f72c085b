/*
 * Holds a catalog's S3 settings in mutable fields with fluent setters that return this, so calls
 * chain as the example and tests use them. Nothing is validated here: getters return exactly what
 * was set, and unset strings stay null. The three timeouts are the only settings read back as
 * Optional, which is empty until set. The two nested enums list the encryption modes and canned
 * ACL choices, and NONE is the default for both.
 */
package io.trino.filesystem.s3;

import io.airlift.units.Duration;

import java.util.Optional;

public class S3FileSystemConfig {
    /**
     * The tests expect KMS to require sseKmsKeyId, and expect the server-managed S3 mode to be
     * refused when the store is converted.
     */
    public enum S3SseType {
        NONE,
        S3,
        KMS,
    }

    /**
     * The tests expect PRIVATE to be refused when converting to a store, with a canned ACL
     * message.
     */
    public enum ObjectCannedAcl {
        NONE,
        PRIVATE,
        PUBLIC_READ,
        PUBLIC_READ_WRITE,
        AUTHENTICATED_READ,
        AWS_EXEC_READ,
        BUCKET_OWNER_READ,
        BUCKET_OWNER_FULL_CONTROL,
    }

    /**
     * Static catalog keys. The tests expect conversion to fail naming the missing key when only
     * one of the pair is set.
     */
    private String awsAccessKey;
    private String awsSecretKey;
    /**
     * The tests expect a role set without a matching mapping and user keys to be refused with the
     * STS message.
     */
    private String iamRole;
    private boolean useWebIdentityTokenCredentialsProvider;
    private String endpoint;
    private String region;
    private boolean pathStyleAccess;
    /**
     * NONE means no KMS key is taken from sseKmsKeyId.
     */
    private S3SseType sseType = S3SseType.NONE;
    private String sseKmsKeyId;
    private ObjectCannedAcl cannedAcl = ObjectCannedAcl.NONE;
    private String httpProxy;
    private boolean supportsExclusiveCreate;
    private boolean requesterPays;
    /**
     * Default of 10 retries. It is copied into the store as given, for example 3 when set to 3.
     */
    private int maxErrorRetries = 10;
    /**
     * Null until set, so "not configured" differs from any duration. The tests expect 2 ms to
     * reach the store as 2,000,000 nanoseconds.
     */
    private Duration socketConnectTimeout;
    private Duration socketReadTimeout;
    private Duration connectionMaxIdleTime;
    /**
     * Default of 500 connections, passed through to the store unchanged.
     */
    private int maxConnections = 500;
    /**
     * Read once when the config is constructed, from the JVM's processor count; it is 8 on an
     * 8-core host. The tests expect it as the store's parallelism.
     */
    private int oxideParallelism = Runtime.getRuntime().availableProcessors();

    public String getAwsAccessKey() {
        return awsAccessKey;
    }

    public S3FileSystemConfig setAwsAccessKey(String awsAccessKey) {
        this.awsAccessKey = awsAccessKey;
        return this;
    }

    public String getAwsSecretKey() {
        return awsSecretKey;
    }

    public S3FileSystemConfig setAwsSecretKey(String awsSecretKey) {
        this.awsSecretKey = awsSecretKey;
        return this;
    }

    public String getIamRole() {
        return iamRole;
    }

    public S3FileSystemConfig setIamRole(String iamRole) {
        this.iamRole = iamRole;
        return this;
    }

    public boolean isUseWebIdentityTokenCredentialsProvider() {
        return useWebIdentityTokenCredentialsProvider;
    }

    public S3FileSystemConfig setUseWebIdentityTokenCredentialsProvider(boolean useWebIdentityTokenCredentialsProvider) {
        this.useWebIdentityTokenCredentialsProvider = useWebIdentityTokenCredentialsProvider;
        return this;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public S3FileSystemConfig setEndpoint(String endpoint) {
        this.endpoint = endpoint;
        return this;
    }

    public String getRegion() {
        return region;
    }

    public S3FileSystemConfig setRegion(String region) {
        this.region = region;
        return this;
    }

    public boolean isPathStyleAccess() {
        return pathStyleAccess;
    }

    public S3FileSystemConfig setPathStyleAccess(boolean pathStyleAccess) {
        this.pathStyleAccess = pathStyleAccess;
        return this;
    }

    public S3SseType getSseType() {
        return sseType;
    }

    public S3FileSystemConfig setSseType(S3SseType sseType) {
        this.sseType = sseType;
        return this;
    }

    public String getSseKmsKeyId() {
        return sseKmsKeyId;
    }

    public S3FileSystemConfig setSseKmsKeyId(String sseKmsKeyId) {
        this.sseKmsKeyId = sseKmsKeyId;
        return this;
    }

    public ObjectCannedAcl getCannedAcl() {
        return cannedAcl;
    }

    public S3FileSystemConfig setCannedAcl(ObjectCannedAcl cannedAcl) {
        this.cannedAcl = cannedAcl;
        return this;
    }

    public String getHttpProxy() {
        return httpProxy;
    }

    public S3FileSystemConfig setHttpProxy(String httpProxy) {
        this.httpProxy = httpProxy;
        return this;
    }

    public boolean isSupportsExclusiveCreate() {
        return supportsExclusiveCreate;
    }

    public S3FileSystemConfig setSupportsExclusiveCreate(boolean supportsExclusiveCreate) {
        this.supportsExclusiveCreate = supportsExclusiveCreate;
        return this;
    }

    public boolean isRequesterPays() {
        return requesterPays;
    }

    public S3FileSystemConfig setRequesterPays(boolean requesterPays) {
        this.requesterPays = requesterPays;
        return this;
    }

    public int getMaxErrorRetries() {
        return maxErrorRetries;
    }

    /**
     * No range check: zero or negative counts are stored as given.
     */
    public S3FileSystemConfig setMaxErrorRetries(int maxErrorRetries) {
        this.maxErrorRetries = maxErrorRetries;
        return this;
    }

    /**
     * Optional.ofNullable makes an unset timeout read as empty rather than null.
     */
    public Optional<Duration> getSocketConnectTimeout() {
        return Optional.ofNullable(socketConnectTimeout);
    }

    public S3FileSystemConfig setSocketConnectTimeout(Duration socketConnectTimeout) {
        this.socketConnectTimeout = socketConnectTimeout;
        return this;
    }

    public Optional<Duration> getSocketReadTimeout() {
        return Optional.ofNullable(socketReadTimeout);
    }

    public S3FileSystemConfig setSocketReadTimeout(Duration socketReadTimeout) {
        this.socketReadTimeout = socketReadTimeout;
        return this;
    }

    public Optional<Duration> getConnectionMaxIdleTime() {
        return Optional.ofNullable(connectionMaxIdleTime);
    }

    public S3FileSystemConfig setConnectionMaxIdleTime(Duration connectionMaxIdleTime) {
        this.connectionMaxIdleTime = connectionMaxIdleTime;
        return this;
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    public S3FileSystemConfig setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
        return this;
    }

    public int getOxideParallelism() {
        return oxideParallelism;
    }

    /**
     * No lower bound is checked, so any int passes through to the store.
     */
    public S3FileSystemConfig setOxideParallelism(int oxideParallelism) {
        this.oxideParallelism = oxideParallelism;
        return this;
    }
}
