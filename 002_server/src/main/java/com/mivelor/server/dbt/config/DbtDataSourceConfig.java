/*
 * Builds the SQLite storage for linked project records: a data source opening projects.sqlite in a
 * dbt subfolder of the configured data directory, plus a JdbcTemplate and a transaction manager.
 * Both of those receive that same data source by qualifier, so template queries and managed
 * transactions share one database file.
 */
package com.mivelor.server.dbt.config;

import java.io.File;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteDataSource;

@Configuration
public class DbtDataSourceConfig {

    /**
     * When the property is unset, the path falls back to .maxquery under the user's home folder.
     */
    @Value("${maxquery.data.dir:${user.home}/.maxquery}")
    private String dataDir;

    @Bean(name = "dbtDataSource")
    public DataSource dbtDataSource() {
        File dbtDir = new File(dataDir, "dbt");
        // The folder and any missing parents are created before the URL is set, because SQLite
        // creates the database file but not its directories.
        if (!dbtDir.exists()) {
            dbtDir.mkdirs();
        }

        SQLiteConfig cfg = new SQLiteConfig();
        cfg.enforceForeignKeys(true);
        // A connection that finds the database locked waits up to 5000 ms before failing.
        cfg.setBusyTimeout(5000);
        cfg.setSynchronous(SQLiteConfig.SynchronousMode.NORMAL);
        // SQLite reads a negative cache size as kibibytes, so -8000 asks for about 8000 KiB rather
        // than 8000 pages.
        cfg.setCacheSize(-8000);

        SQLiteDataSource ds = new SQLiteDataSource(cfg);
        ds.setUrl("jdbc:sqlite:" + new File(dbtDir, "projects.sqlite").getAbsolutePath());
        return ds;
    }

    @Bean(name = "dbtJdbcTemplate")
    public JdbcTemplate dbtJdbcTemplate(@Qualifier("dbtDataSource") DataSource ds) {
        return new JdbcTemplate(ds);
    }

    @Bean(name = "dbtTransactionManager")
    public DataSourceTransactionManager dbtTransactionManager(@Qualifier("dbtDataSource") DataSource ds) {
        return new DataSourceTransactionManager(ds);
    }
}
