/*
 * Builds a small dbt project on disk: project and profile files, one model SQL file and a
 * hand-written target/manifest.json. It links the project through DbtProjectService, backed by a
 * SQLite file. It then checks the link's name and adapter, that linking the same path again reuses
 * the id, and the DAG edges. It also checks that compiling replaces the model's ref call and that
 * the summary model has column lineage.
 */
package com.mivelor.server.dbt.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.dbt.model.DbtProjectLink;
import com.mivelor.server.dbt.repository.DbtProjectLinkRepository;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.core.JdbcTemplate;
import org.sqlite.SQLiteDataSource;

class DbtProjectServiceTest {

    @TempDir
    Path dir;

    @Test
    void linkedProjectAnswersDagCompiledModelAndColumnLineage() throws Exception {
        Path project = Files.createDirectories(dir.resolve("shop"));
        Files.writeString(project.resolve("dbt_project.yml"), "name: 'shop'\nversion: '1.0'\n");
        Files.writeString(project.resolve("profiles.yml"), "shop:\n  outputs:\n    dev:\n      type: maxcompute\n");
        Files.createDirectories(project.resolve("models"));
        Files.writeString(project.resolve("models/orders_summary.sql"),
                "select o.user_id, sum(o.amount) as total_amount from {{ ref('stg_orders') }} o group by o.user_id");
        Files.createDirectories(project.resolve("target"));
        // The manifest lists two models, stg_orders and orders_summary, with one dependency
        // between them in depends_on and child_map. Only orders_summary has a SQL file on disk.
        Files.writeString(project.resolve("target/manifest.json"), """
                {"metadata": {"dbt_version": "1.8.0", "project_name": "shop", "adapter_type": "maxcompute"},
                 "nodes": {
                   "model.shop.stg_orders": {"unique_id": "model.shop.stg_orders", "name": "stg_orders",
                     "resource_type": "model", "database": "dw", "schema": "ods", "relation_name": "dw.ods.stg_orders",
                     "original_file_path": "models/stg_orders.sql", "config": {"materialized": "view"}},
                   "model.shop.orders_summary": {"unique_id": "model.shop.orders_summary", "name": "orders_summary",
                     "resource_type": "model", "database": "dw", "schema": "ads", "relation_name": "dw.ads.orders_summary",
                     "original_file_path": "models/orders_summary.sql", "config": {"materialized": "table"},
                     "depends_on": {"nodes": ["model.shop.stg_orders"]}}},
                 "sources": {}, "child_map": {"model.shop.stg_orders": ["model.shop.orders_summary"]}}
                """);

        SQLiteDataSource ds = new SQLiteDataSource();
        // The SQLite file sits in the per-test temp directory, so each run starts with no stored
        // links.
        ds.setUrl("jdbc:sqlite:" + dir.resolve("projects.sqlite"));
        DbtProjectLinkRepository repository = new DbtProjectLinkRepository(new JdbcTemplate(ds));
        repository.init();
        DbtProjectService service = new DbtProjectService(repository, new DbtManifestParser(new ObjectMapper()),
                new DbtColumnLineageParser(), new DbtSqlCompiler(new DbtJinjaContext()));

        DbtProjectLink link = service.linkProject(project.toString());
        assertThat(link.getName()).isEqualTo("shop");
        assertThat(link.getAdapterType()).isEqualTo("maxcompute");
        // Linking the same path a second time must return the existing id, not a second link.
        assertThat(service.linkProject(project.toString()).getId()).isEqualTo(link.getId());

        Map<String, Object> dag = service.getDagData(link.getId());
        // One edge, which matches the single dependency between the two models in the manifest.
        assertThat((List<?>) dag.get("edges")).hasSize(1);

        String rawSql = service.readFile(link.getId(), "models/orders_summary.sql");
        // A separate DbtSqlCompiler compiles the raw file with the stored manifest and the project
        // directory. The ref('stg_orders') call must be replaced by text naming stg_orders,
        // leaving no {{ in the SQL.
        String compiled = new DbtSqlCompiler(new DbtJinjaContext())
                .compile(service.getManifest(link.getId()), "models/orders_summary.sql", rawSql, project).compiledSql();
        assertThat(compiled).contains("stg_orders").doesNotContain("{{");

        assertThat(service.getColumnLineage(link.getId(), "model.shop.orders_summary"))
                .extracting(l -> l.targetColumn()).contains("total_amount");
    }
}
