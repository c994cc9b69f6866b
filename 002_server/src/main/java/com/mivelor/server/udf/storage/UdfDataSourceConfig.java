/*
 * Builds the UDF module's own SQLite data source under the configured data directory. It also
 * builds the JdbcTemplate and transaction manager that the UDF repositories and schema setup
 * inject by qualifier. Both wrap the same data source, so JdbcTemplate calls inside a
 * udfTransactionManager transaction use that transaction's connection.
 */
package com.mivelor.server.udf.storage;

import java.io.File;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteDataSource;

/**
 * Dedicated Spring DataSource for the UDF module.
 * Physical file: ${maxquery.data.dir}/udf/index.sqlite
 */
@Configuration
public class UdfDataSourceConfig {

    /**
     * Without maxquery.data.dir the database goes in .maxquery under the user's home directory.
     */
    @Value("${maxquery.data.dir:${user.home}/.maxquery}")
    private String dataDir;

    @Bean(name = "udfDataSource")
    public DataSource udfDataSource() {
        File udfDir = new File(dataDir, "udf");
        // SQLite cannot create a missing directory, so udf/ must exist before the first connection
        // opens.
        if (!udfDir.exists()) udfDir.mkdirs();

        SQLiteConfig cfg = new SQLiteConfig();
        // SQLite enforces foreign keys per connection, so setting this in the config applies it to
        // each connection this source opens. The cascades in UdfDatabaseInit depend on it.
        cfg.enforceForeignKeys(true);           // ON DELETE CASCADE + foreign key guards
        cfg.setBusyTimeout(5000);               // tolerate WAL write serialization
        cfg.setJournalMode(SQLiteConfig.JournalMode.WAL);
        cfg.setSynchronous(SQLiteConfig.SynchronousMode.NORMAL);
        cfg.setCacheSize(-8000);                // 8MB negative = KiB

        SQLiteDataSource ds = new SQLiteDataSource(cfg);
        ds.setUrl("jdbc:sqlite:" + new File(udfDir, "index.sqlite").getAbsolutePath());
        return ds;
    }

    @Bean(name = "udfJdbcTemplate")
    public JdbcTemplate udfJdbcTemplate(@Qualifier("udfDataSource") DataSource ds) {
        return new JdbcTemplate(ds);
    }

    @Bean(name = "udfTransactionManager")
    public PlatformTransactionManager udfTransactionManager(@Qualifier("udfDataSource") DataSource ds) {
        return new DataSourceTransactionManager(ds);
    }
}
