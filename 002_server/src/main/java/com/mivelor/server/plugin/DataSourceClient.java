package com.mivelor.server.plugin;

import javax.sql.DataSource;

/**
 * 数据源客户端抽象接口。
 * 封装底层 JDBC 访问。
 */
public interface DataSourceClient extends AutoCloseable {
    /**
     * 获取数据源类型标识
     */
    String getDataSourceType();

    /**
     * 获取底层 DataSource。
     */
    DataSource getDataSource();

    /**
     * 获取默认数据库名称
     */
    String getDefaultDatabase();

    /**
     * 关闭客户端并释放资源。
     */
    @Override
    void close();
}
