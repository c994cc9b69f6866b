/*
 * Wraps one HikariCP pool built from a JDBC URL, credentials and driver class. It exposes the pool
 * through the DataSourceClient interface, together with the type and default database it was
 * created with. The pool is created in the constructor and stays open until close() is called.
 */
package com.mivelor.server.plugin;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于 HikariCP 连接池实现。
 */
public class DefaultDataSourceClient implements DataSourceClient {

    private static final Logger log = LoggerFactory.getLogger(DefaultDataSourceClient.class);

    private final String dataSourceType;
    private final HikariDataSource pool;
    private final String defaultDatabase;

    public DefaultDataSourceClient(String dataSourceType, String jdbcUrl,
                                    String username, String password,
                                    String database, String driverClassName) {
        this.dataSourceType = dataSourceType;
        this.defaultDatabase = database;

        HikariConfig config = new HikariConfig();
        config.setJdbcUrl(jdbcUrl);
        config.setUsername(username);
        config.setPassword(password);
        config.setDriverClassName(driverClassName);

        // 连接池配置
        config.setMaximumPoolSize(10);
        config.setMinimumIdle(2);
        // A negative value makes HikariCP start the pool without attempting a first connection, so
        // construction succeeds even when the database is unreachable. Failures surface later on
        // getConnection, which waits up to 12 s (12000 ms) for a connection.
        config.setInitializationFailTimeout(-1);
        config.setConnectionTimeout(12000);
        config.setIdleTimeout(600000);
        config.setMaxLifetime(1800000);
        // Example: type "MySQL" with database "sales" gives a name ending in "-mysql-sales". A
        // null dataSourceType fails here with a NullPointerException.
        config.setPoolName("maxquery-" + dataSourceType.toLowerCase() + "-" + database);

        config.setConnectionTestQuery("SELECT 1");

        this.pool = new HikariDataSource(config);
        log.info("Created HikariCP pool for {} database={}, poolName={}",
                dataSourceType, database, config.getPoolName());
    }

    @Override
    public String getDataSourceType() {
        return dataSourceType;
    }

    @Override
    public DataSource getDataSource() {
        return pool;
    }

    @Override
    public String getDefaultDatabase() {
        return defaultDatabase;
    }

    public Connection getConnection() throws SQLException {
        return pool.getConnection();
    }

    @Override
    public void close() {
        // The isClosed check makes every close call after the first a silent no-op.
        if (!pool.isClosed()) {
            log.info("Closing HikariCP pool for {} database={}", dataSourceType, defaultDatabase);
            pool.close();
        }
    }
}
