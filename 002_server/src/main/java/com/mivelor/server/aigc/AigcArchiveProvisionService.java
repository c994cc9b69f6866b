/*
 * Creates the AIGC archive ledger table in an ODPS project when it does not exist yet. ensureTable
 * checks its arguments and that connections are loaded, then asks TableValidator whether the table
 * exists. If it does not, ensureTable submits the DDL from buildDdl through QueryService, blocks
 * until the ODPS instance succeeds and checks existence once more. An existing table is left as it
 * is, so column changes in buildDdl reach only tables created afterwards.
 */
package com.mivelor.server.aigc;

import com.aliyun.odps.Odps;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.service.QueryService;
import com.mivelor.server.service.TableValidator;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 归档流水账表按需自动建表
 */
@Service
public class AigcArchiveProvisionService {

    private static final Logger log = LoggerFactory.getLogger(AigcArchiveProvisionService.class);

    private final ConnectionService connectionService;
    private final TableValidator tableValidator;
    private final QueryService queryService;

    public AigcArchiveProvisionService(ConnectionService connectionService,
                                       TableValidator tableValidator,
                                       QueryService queryService) {
        this.connectionService = connectionService;
        this.tableValidator = tableValidator;
        this.queryService = queryService;
    }

    /**
     * 归档前校验准备:目标流水账表不存在则用 {@link #buildDdl} 真建。幂等(已存在直接返回,不 ALTER 已有表)
     */
    public void ensureTable(String connId, String project, String table) {
        // Whitespace-only values count as empty and are rejected before any remote call.
        if (connId == null || connId.trim().isEmpty()) throw new IllegalArgumentException("归档目标连接不能为空");
        if (project == null || project.trim().isEmpty()) throw new IllegalArgumentException("归档目标项目不能为空");
        // buildDdl inserts the table name verbatim into the SQL, so it depends on this format
        // check having passed.
        tableValidator.validateTableNameFormat(table);

        // Fails with IllegalStateException while connections are still loading, which a caller can
        // treat as retry-later.
        if (!connectionService.isConnectionsLoaded()) {
            throw new IllegalStateException("连接仍在加载中,请稍后再试");
        }
        // The client is used only to submit and wait on the DDL; the existence checks go by
        // connId.
        Odps odps = connectionService.getClient(connId);

        // An existing table returns here without its schema being touched, so repeated calls cost
        // one lookup each.
        if (tableValidator.checkTableExists(project, table, connId)) {
            log.info("AIGC 归档表已存在,跳过创建: {}.{}", project, table);
            return;
        }

        // The DDL names only the table; the project is chosen at submission.
        String ddl = buildDdl(table);
        Map<String, String> hints = new HashMap<>();
        hints.put("odps.sql.type.system.odps2", "true"); // BLOB 等类型依赖 2.0 开关

        log.info("AIGC 归档表不存在,开始创建: {}.{}", project, table);
        // The returned instance id is what the wait below looks up on the same client.
        String instanceId = queryService.submitSQL(odps, ddl, project, hints);
        try {
            // Blocks the calling thread until the instance ends; a failed instance is rethrown as
            // RuntimeException carrying its message.
            odps.instances().get(instanceId).waitForSuccess();
        } catch (Exception e) {
            throw new RuntimeException("归档表 DDL 执行失败: " + e.getMessage(), e);
        }

        // Confirms through the same lookup used above that the table is now visible, turning a
        // silent no-op into an error.
        if (!tableValidator.checkTableExists(project, table, connId)) {
            throw new RuntimeException("归档表创建后复验未找到: " + project + "." + table);
        }
        log.info("AIGC 归档表创建成功: {}.{}", project, table);
    }

    /**
     * 流水账表 CREATE DDL。table 已校验安全 id,可内插入 SQL。
     */
    static String buildDdl(String table) {
        // IF NOT EXISTS keeps the statement harmless if another caller creates the table between
        // the existence check and this DDL. Rows follow the column comments: event_id is a
        // deterministic SHA-1 key over project, stage, segment, version and attempt for
        // deduplication, artifact holds the full output bytes as a BLOB, and extra_json takes new
        // fields without a schema change. The table is declared transactional with format version
        // 2.
        return "CREATE TABLE IF NOT EXISTS " + table + " (\n"
                + "  event_id          STRING    COMMENT '确定性去重键=sha1(project_id|stage|segment_id|version_id|attempt),全链路统一幂等',\n"
                + "  ts                DATETIME  COMMENT '事件时间=产物生成完成时刻(分析按 ts 过滤)',\n"
                + "  project_id        STRING    COMMENT 'AIGC 项目 id',\n"
                + "  project_type      STRING    COMMENT '项目类型:video|audio|slides',\n"
                + "  project_title     STRING    COMMENT '项目标题(冗余留档便于人读)',\n"
                + "  phase             STRING    COMMENT '管线阶段:assets|segments|compose',\n"
                + "  stage             STRING    COMMENT '产出环节:portrait|environment|keyframe|video-final|music|slide-image|slide-narration|slides-export|manual-image|manual-audio',\n"
                + "  source            STRING    COMMENT '来源:pipeline(管线自动)|manual(手动上传)|import(历史导入)',\n"
                + "  task_id           STRING    COMMENT '管线任务 id(批量/一键生成的 run group;手动/导入为空)',\n"
                + "  item_id           BIGINT    COMMENT '管线工作单元 id(pipeline 内每个产出单元;非管线为空)',\n"
                + "  ref_kind          STRING    COMMENT '引用对象类型:segment|audio-segment|character|environment|slide-element',\n"
                + "  segment_id        STRING    COMMENT '片段/元素 id(video/audio 片段、slides 元素、图类回退 stage:refId)',\n"
                + "  segment_index     BIGINT    COMMENT '片段序号(0-based,稳定排序用)',\n"
                + "  version_id        STRING    COMMENT '版本 id(video/audio 版本;图/slides 用 stage:elementId:sha1(path))',\n"
                + "  parent_version_id STRING    COMMENT '父版本 id(续拍/继承来源,构成版本血缘链)',\n"
                + "  attempt           BIGINT    COMMENT '第几次尝试(含重试/重生;append 表每次产出各一行)',\n"
                + "  artifact          BLOB      COMMENT '产物字节全量,任意模态:png/mp4/mp3/pptx/svg;文本产物(歌词/对白/解读)亦存 txt',\n"
                + "  artifact_name     STRING    COMMENT '产物文件名(含扩展名)',\n"
                + "  artifact_kind     STRING    COMMENT '产物大类:image|video|audio|slides|text',\n"
                + "  mime_type         STRING    COMMENT 'MIME 类型(如 image/png、video/mp4、text/plain)',\n"
                + "  file_size         BIGINT    COMMENT '产物字节数',\n"
                + "  resolution        STRING    COMMENT '分辨率/画幅(图视频 WxH;slides 为 aspect 如 16:9;无则空)',\n"
                + "  duration_sec      DOUBLE    COMMENT '时长秒(音视频;无则空)',\n"
                + "  prompt            STRING    COMMENT '生成输入 prompt(通用输入文本,图/视频/音/旁白统一;video 即 video prompt)',\n"
                + "  prompt_hash       STRING    COMMENT 'sha1(prompt),同 prompt 跨 model 快速聚类/去重,免全文 JOIN',\n"
                + "  model             STRING    COMMENT '生成所用模型(按 stage 从 AigcConfig 解析)',\n"
                + "  params_json       STRING    COMMENT 'JSON 生成参数:seed/mode(r2v|i2v|t2v)/strategy(single|continuation)/gender/format/style/voice 等',\n"
                + "  status            STRING    COMMENT '产出状态:SUCCEEDED|FAILED',\n"
                + "  error_message     STRING    COMMENT '失败原文(截断);SUCCEEDED 为空',\n"
                + "  error_code        STRING    COMMENT 'FAILED 归因:CONTENT_BLOCKED|RATE_LIMITED|GENERIC(归档时 AigcErrorClassifier.classify 派生)',\n"
                + "  can_fallback      BOOLEAN   COMMENT '同 classifier 派生:该失败是否可自动净化重试(≠retryable;RATE_LIMITED=false)',\n"
                + "  started_at        BIGINT    COMMENT '产出开始时间戳(epoch ms)',\n"
                + "  finished_at       BIGINT    COMMENT '产出结束时间戳(epoch ms)',\n"
                + "  elapsed_ms        BIGINT    COMMENT '整体耗时 ms(含本地上传/ffmpeg,非纯模型耗时)',\n"
                + "  username          STRING    COMMENT '写数据用户=宿主 OS 账号(System.getProperty(user.name);单机桌面=操作者)',\n"
                + "  client_ua         STRING    COMMENT '浏览器 UA(submit/upload 请求头 best-effort,可空)',\n"
                + "  app_version       STRING    COMMENT 'MaxQuery Studio 版本(OdpsClientFactory.getAppVersion())',\n"
                + "  extra_json        STRING    COMMENT '开放扩展袋 JSON:模态特有/长尾/未来业务字段(dialogue 对白、lyrics 歌词、style_prompt 画风、pageCount 页数、voice 音色…),加字段免改表'\n"
                + ")\n"
                + "COMMENT 'AIGC 产物归档流水账(append-only,一行=一次 环节×片段×版本 产出事件)'\n"
                + "TBLPROPERTIES('transactional'='true', 'table.format.version'='2')";
    }
}
