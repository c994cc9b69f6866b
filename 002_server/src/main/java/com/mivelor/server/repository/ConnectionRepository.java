/*
 * Persists connection definitions in the connections table and maps rows back to the nested
 * ConnectionEntity. Secrets (access key secret, security token, JDBC password) pass through
 * encryptSecret on save and update and through decryptSecret in the shared row mapper, so entities
 * held by callers always carry plain values. update rewrites the descriptive and credential
 * columns but not connected, which changes only through updateConnectionStatus. Timestamps are JVM
 * local date-time strings in ISO format, unlike the epoch seconds used by the other repositories
 * here.
 */
package com.mivelor.server.repository;

import com.mivelor.server.util.SecurityUtil;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class ConnectionRepository {
    
    private static final Logger log = LoggerFactory.getLogger(ConnectionRepository.class);
    
    private final JdbcTemplate jdbcTemplate;
    
    public ConnectionRepository(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
    
    /**
     * Null and empty values are stored as they are, so an absent secret never becomes ciphertext.
     */
    private String encryptSecret(String secret) {
        if (secret == null || secret.isEmpty()) {
            return secret;
        }
        return SecurityUtil.encrypt(secret);
    }
    
    /**
     * Reverses encryptSecret with two fallbacks, so reading a row never fails because of a
     * secret's format.
     */
    private String decryptSecret(String encrypted) {
        if (encrypted == null || encrypted.isEmpty()) {
            return encrypted;
        }
        try {
            return SecurityUtil.decrypt(encrypted);
        } catch (Exception e) {
            // If decryption throws, the value is tried as plain Base64 and decoded with the
            // platform default charset.
            try {
                byte[] decoded = Base64.getDecoder().decode(encrypted);
                return new String(decoded);
            } catch (Exception ex) {
                // Only when both attempts fail is the stored text handed back unchanged, logged at
                // debug level.
                log.debug("Failed to decrypt secret (may be plain text or incompatible format), returning as-is: {}", ex.getMessage());
                return encrypted;
            }
        }
    }
    
    public void save(ConnectionEntity entity) {
        // created_at and updated_at get the same string, so a freshly saved row has equal
        // timestamps.
        String now = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        
        // The id comes from the caller rather than the database, so saving an id that already
        // exists depends on the table's constraints; a null data source type is stored as "ODPS",
        // matching the mapper's default.
        jdbcTemplate.update(
            "INSERT INTO connections (id, name, endpoint, project, access_key_id, access_key_secret, security_token, connected, auth_type, process_command, auth_profile, data_source_type, database_name, jdbc_username, jdbc_password, jdbc_port, created_at, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            entity.getId(),
            entity.getName(),
            entity.getEndpoint(),
            entity.getProject(),
            entity.getAccessKeyId(),
            encryptSecret(entity.getAccessKeySecret()),
            encryptSecret(entity.getSecurityToken()),
            entity.isConnected(),
            entity.getAuthType(),
            entity.getProcessCommand(),
            entity.getAuthProfile(),
            entity.getDataSourceType() != null ? entity.getDataSourceType() : "ODPS",
            entity.getDatabaseName(),
            entity.getJdbcUsername(),
            encryptSecret(entity.getJdbcPassword()),
            entity.getJdbcPort(),
            now,
            now
        );
        
        log.info("Saved connection: id={}, name={}, authType={}, dataSourceType={}", 
                entity.getId(), entity.getName(), entity.getAuthType(), entity.getDataSourceType());
    }
    
    public List<ConnectionEntity> findAll() {
        // No paging; every row is loaded and decrypted.
        return jdbcTemplate.query(
            "SELECT * FROM connections ORDER BY created_at DESC",
            MAPPER
        );
    }
    
    public Optional<ConnectionEntity> findById(String id) {
        // query plus an empty check returns Optional.empty for an unknown id instead of the
        // exception queryForObject would throw.
        List<ConnectionEntity> results = jdbcTemplate.query(
            "SELECT * FROM connections WHERE id = ?",
            MAPPER,
            id
        );
        return results.isEmpty() ? Optional.empty() : Optional.of(results.get(0));
    }
    
    public void deleteById(String id) {
        jdbcTemplate.update("DELETE FROM connections WHERE id = ?", id);
    }
    
    public Optional<ConnectionEntity> findByEndpointAndProjectAndName(String endpoint, String project, String name) {
        // SQL equality never matches NULL, so passing a null endpoint, project or name always
        // yields empty; with several matches the first row returned is used, and no ORDER BY fixes
        // which one that is.
        List<ConnectionEntity> results = jdbcTemplate.query(
            "SELECT * FROM connections WHERE endpoint = ? AND project = ? AND name = ?",
            MAPPER,
            endpoint, project, name
        );
        return results.isEmpty() ? Optional.empty() : Optional.of(results.get(0));
    }
    
    public void update(ConnectionEntity entity) {
        // created_at is not in the statement, so the original creation time survives every update.
        String now = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        
        // Secrets are encrypted again on each call, so the entity must hold plain values, as the
        // mapper supplies them; a null secret clears the stored one.
        jdbcTemplate.update(
            "UPDATE connections SET name = ?, endpoint = ?, project = ?, access_key_id = ?, " +
            "access_key_secret = ?, security_token = ?, auth_type = ?, process_command = ?, auth_profile = ?, " +
            "data_source_type = ?, database_name = ?, jdbc_username = ?, jdbc_password = ?, jdbc_port = ?, " +
            "updated_at = ? WHERE id = ?",
            entity.getName(),
            entity.getEndpoint(),
            entity.getProject(),
            entity.getAccessKeyId(),
            encryptSecret(entity.getAccessKeySecret()),
            encryptSecret(entity.getSecurityToken()),
            entity.getAuthType(),
            entity.getProcessCommand(),
            entity.getAuthProfile(),
            entity.getDataSourceType() != null ? entity.getDataSourceType() : "ODPS",
            entity.getDatabaseName(),
            entity.getJdbcUsername(),
            encryptSecret(entity.getJdbcPassword()),
            entity.getJdbcPort(),
            now,
            entity.getId()
        );
        
        log.info("Updated connection: id={}, name={}, authType={}, dataSourceType={}", 
                entity.getId(), entity.getName(), entity.getAuthType(), entity.getDataSourceType());
    }
    
    /**
     * Only the connected flag and updated_at change; credentials and other columns are left as
     * they are.
     */
    public void updateConnectionStatus(String id, boolean connected) {
        String now = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        
        jdbcTemplate.update(
            "UPDATE connections SET connected = ?, updated_at = ? WHERE id = ?",
            connected,
            now,
            id
        );
        
        log.debug("Updated connection status: id={}, connected={}", id, connected);
    }
    
    /**
     * An instance field rather than a static one because it calls the instance method
     * decryptSecret; it is initialised at construction, before any query method can run.
     */
    private final RowMapper<ConnectionEntity> MAPPER = (rs, rowNum) -> {
        ConnectionEntity e = new ConnectionEntity();
        e.setId(rs.getString("id"));
        e.setName(rs.getString("name"));
        e.setEndpoint(rs.getString("endpoint"));
        e.setProject(rs.getString("project"));
        e.setAccessKeyId(rs.getString("access_key_id"));
        // The required columns above and the timestamps at the end are read without a guard, so a
        // missing column there fails the whole query.
        e.setAccessKeySecret(decryptSecret(rs.getString("access_key_secret")));
        
        // Each optional column below is read inside its own try, so a column absent from the table
        // or an unreadable value yields a default for that field instead of failing the row.
        try {
            e.setSecurityToken(decryptSecret(rs.getString("security_token")));
        } catch (Exception ex) {
            e.setSecurityToken(null);
        }
        
        try {
            // getBoolean on a NULL column returns false, the same value as the fallback.
            e.setConnected(rs.getBoolean("connected"));
        } catch (Exception ex) {
            e.setConnected(false);
        }
        
        try {
            String authType = rs.getString("auth_type");
            // Both a NULL column and a read failure give "AK_SK", matching the field's default in
            // ConnectionEntity.
            e.setAuthType(authType != null ? authType : "AK_SK");
        } catch (Exception ex) {
            e.setAuthType("AK_SK");
        }
        
        try {
            e.setProcessCommand(rs.getString("process_command"));
        } catch (Exception ex) {
            e.setProcessCommand(null);
        }
        
        try {
            e.setAuthProfile(rs.getString("auth_profile"));
        } catch (Exception ex) {
            e.setAuthProfile(null);
        }
        
        // data_source_type defaults to "ODPS" when missing or null
        try {
            String dsType = rs.getString("data_source_type");
            e.setDataSourceType(dsType != null ? dsType : "ODPS");
        } catch (Exception ex) {
            e.setDataSourceType("ODPS");
        }
        
        // JDBC datasource columns; null when missing
        try {
            e.setDatabaseName(rs.getString("database_name"));
        } catch (Exception ex) {
            e.setDatabaseName(null);
        }
        try {
            e.setJdbcUsername(rs.getString("jdbc_username"));
        } catch (Exception ex) {
            e.setJdbcUsername(null);
        }
        try {
            // The jdbc_password is stored encrypted; decrypt transparently here
            // so callers get the plaintext password.
            e.setJdbcPassword(decryptSecret(rs.getString("jdbc_password")));
        } catch (Exception ex) {
            e.setJdbcPassword(null);
        }
        try {
            // getInt returns 0 for NULL, so wasNull, which must be checked right after the getter,
            // is what separates an unset port from port 0.
            int port = rs.getInt("jdbc_port");
            e.setJdbcPort(rs.wasNull() ? null : port);
        } catch (Exception ex) {
            e.setJdbcPort(null);
        }
        
        e.setCreatedAt(rs.getString("created_at"));
        e.setUpdatedAt(rs.getString("updated_at"));
        return e;
    };

    /**
     * Mutable holder shared by save, update and the mapper; every secret field holds plain text
     * while in memory, and the mapper fills every field.
     */
    public static class ConnectionEntity {
        private String id;
        private String name;
        private String endpoint;
        private String project;
        private String accessKeyId;
        private String accessKeySecret;
        private String securityToken;
        /**
         * Written by save but not by update, so it changes through updateConnectionStatus only.
         */
        private boolean connected;
        /**
         * Matches the mapper's fallback, but save and update store authType as given, so a null
         * set here is stored as NULL.
         */
        private String authType = "AK_SK";
        private String authProfile;
        private String processCommand;
        /** Datasource backend type. Defaults to "ODPS". */
        private String dataSourceType = "ODPS";
        /** Database name for JDBC connections. */
        private String databaseName;
        /** Username for JDBC connections. */
        private String jdbcUsername;
        /** Password for JDBC connections. */
        private String jdbcPassword;
        /** Port for JDBC connections. */
        private Integer jdbcPort;
        /**
         * ISO local date-time strings set by the repository, not by the caller.
         */
        private String createdAt;
        private String updatedAt;
        
        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getEndpoint() { return endpoint; }
        public void setEndpoint(String endpoint) { this.endpoint = endpoint; }
        public String getProject() { return project; }
        public void setProject(String project) { this.project = project; }
        public String getAccessKeyId() { return accessKeyId; }
        public void setAccessKeyId(String accessKeyId) { this.accessKeyId = accessKeyId; }
        public String getAccessKeySecret() { return accessKeySecret; }
        public void setAccessKeySecret(String accessKeySecret) { this.accessKeySecret = accessKeySecret; }
        public String getSecurityToken() { return securityToken; }
        public void setSecurityToken(String securityToken) { this.securityToken = securityToken; }
        public boolean isConnected() { return connected; }
        public void setConnected(boolean connected) { this.connected = connected; }
        public String getAuthType() { return authType; }
        public void setAuthType(String authType) { this.authType = authType; }
        public String getAuthProfile() { return authProfile; }
        public void setAuthProfile(String authProfile) { this.authProfile = authProfile; }
        public String getProcessCommand() { return processCommand; }
        public void setProcessCommand(String processCommand) { this.processCommand = processCommand; }
        public String getDataSourceType() { return dataSourceType; }
        public void setDataSourceType(String dataSourceType) { this.dataSourceType = dataSourceType; }
        public String getDatabaseName() { return databaseName; }
        public void setDatabaseName(String databaseName) { this.databaseName = databaseName; }
        public String getJdbcUsername() { return jdbcUsername; }
        public void setJdbcUsername(String jdbcUsername) { this.jdbcUsername = jdbcUsername; }
        public String getJdbcPassword() { return jdbcPassword; }
        public void setJdbcPassword(String jdbcPassword) { this.jdbcPassword = jdbcPassword; }
        public Integer getJdbcPort() { return jdbcPort; }
        public void setJdbcPort(Integer jdbcPort) { this.jdbcPort = jdbcPort; }
        public String getCreatedAt() { return createdAt; }
        public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }
        public String getUpdatedAt() { return updatedAt; }
        public void setUpdatedAt(String updatedAt) { this.updatedAt = updatedAt; }
    }
}
