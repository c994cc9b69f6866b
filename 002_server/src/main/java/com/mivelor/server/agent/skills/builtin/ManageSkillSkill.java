package com.mivelor.server.agent.skills.builtin;

import com.aliyun.odps.agentic.skill.manifest.SkillManifest;
import com.aliyun.odps.agentic.tool.SkillParameter;
import com.aliyun.odps.agentic.tool.SkillResult;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.skills.Skill;
import com.mivelor.server.agent.skills.SkillsLoader;
import com.mivelor.server.io.SafeFileIo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ManageSkillSkill — 自有 Skills 的 CRUD + 版本管理。
 *
 * <h3>功能</h3>
 * <ul>
 *   <li>action=create — 在用户自有目录创建新 skill（SKILL.md + scripts/ + references/ + assets/）</li>
 *   <li>action=update — 修改已有 skill 的 SKILL.md，自动归档版本到 .versions/</li>
 *   <li>action=delete — 删除用户自有 skill（移到 .trash/ 而非直接删除）</li>
 *   <li>action=list — 列出当前启用的 Prompt Skills（自有+公共）</li>
 * </ul>
 *
 * <h3>安全边界</h3>
 * create/update/delete 只写用户自有库；公共库只读，不可经本技能修改或删除。
 */
public class ManageSkillSkill implements Skill {

  private static final Logger log = LoggerFactory.getLogger(ManageSkillSkill.class);
  private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
  private static final ObjectMapper JSON = new ObjectMapper();
  private static final int MAX_DISCOVERY_CHARS = 24_000;

  private final SkillsLoader skillsLoader;

  public ManageSkillSkill(SkillsLoader skillsLoader) {
    this.skillsLoader = skillsLoader;
  }

  @Override
  public String getName() {
    return "manageSkill";
  }

  @Override
  public String getDescription() {
    return "Discover enabled Prompt Skills from the shared own/public index with action=list: "
        + "search names/descriptions using query, or omit query to browse; paginate with offset/limit "
        + "(default 20, max 50), following nextOffset while hasMore=true. Results include location (SKILL.md), "
        + "source and requires; load bodies/references on demand with fileOps(action=read). Also create, update "
        + "or delete custom Skills. Public skills (source=PUBLIC) are read-only: create a same-named skill in "
        + "your own library to customize one. This is the only sanctioned way to write skills/*/SKILL.md "
        + "(versioning, validation and hot-reload) — do not edit SKILL.md via fileOps.";
  }

  @Override
  public SkillParameter[] getParameters() {
    return new SkillParameter[]{
        SkillParameter.enumeration("action",
          "list: search/browse enabled skills; create/update/delete: manage owned skills",
          true, List.of("create", "update", "delete", "list")),
        SkillParameter.string("name",
          "Skill name (directory name, kebab-case)", false),
        SkillParameter.string("content",
          "Full SKILL.md content (including YAML frontmatter). Required for create and update.", false),
        SkillParameter.string("query",
          "For list: case-insensitive name/description search (all whitespace-separated terms). "
          + "Omit to browse all enabled skills.", false),
        SkillParameter.number("offset",
          "For list: non-negative integer pagination offset (default 0); use nextOffset from the previous result.", false),
        SkillParameter.number("limit",
          "For list: positive integer page size (default 20, capped at 50).", false)
    };
  }

  @Override
  public SkillResult execute(Map<String, Object> args, AgentContext context) {
    String action = (String) args.get("action");
    if (action == null || action.isBlank()) {
      return SkillResult.failure("缺少 action 参数");
    }

    try {
      return switch (action) {
        case "create" -> doCreate(args);
        case "update" -> doUpdate(args);
        case "delete" -> doDelete(args);
        case "list" -> doList(args);
        default -> SkillResult.failure("未知 action: " + action + "，支持 create/update/delete/list");
      };
    } catch (IOException | IllegalArgumentException e) {
      return SkillResult.failure("Skill 操作失败: " + e.getMessage());
    }
  }

  private SkillResult doCreate(Map<String, Object> args) {
    String name = (String) args.get("name");
    String content = (String) args.get("content");

    if (name == null || name.isBlank()) return SkillResult.failure("create 需要 name 参数");
    if (content == null || content.isBlank()) return SkillResult.failure("create 需要 content 参数（SKILL.md内容）");

    if (!name.matches("[a-z0-9][a-z0-9\\-]*[a-z0-9]?")) {
      return SkillResult.failure("name 必须为 kebab-case 格式（如 my-sql-expert）");
    }

    Path skillDir = skillsLoader.resolveUserSkillDir(name);
    Path skillFile = skillsLoader.requireUserSkillsPath(skillDir.resolve("SKILL.md"));
    Path scripts = skillsLoader.requireUserSkillsPath(skillDir.resolve("scripts"));
    Path references = skillsLoader.requireUserSkillsPath(skillDir.resolve("references"));
    Path assets = skillsLoader.requireUserSkillsPath(skillDir.resolve("assets"));

    if (Files.exists(skillFile)) {
      return SkillResult.failure("Skill '" + name + "' 已存在，请使用 action=update 更新");
    }

    try {
      Files.createDirectories(skillDir);
      Files.createDirectories(scripts);
      Files.createDirectories(references);
      Files.createDirectories(assets);

      SafeFileIo.atomicWriteString(skillFile, content);

      // 触发 SkillsLoader 重新加载
      skillsLoader.reload();

      log.info("[ManageSkillSkill] Created skill '{}' at {}", name, skillDir);

      Map<String, Object> data = new LinkedHashMap<>();
      data.put("name", name);
      data.put("path", skillDir.toString());
      data.put("structure", List.of("SKILL.md", "scripts/", "references/", "assets/"));

      return SkillResult.success("Skill '" + name + "' 创建成功，已注入 system prompt。", data);
    } catch (IOException e) {
      return SkillResult.failure("创建失败: " + e.getMessage());
    }
  }

  private SkillResult doUpdate(Map<String, Object> args) {
    String name = (String) args.get("name");
    String content = (String) args.get("content");

    if (name == null || name.isBlank()) return SkillResult.failure("update 需要 name 参数");
    if (content == null || content.isBlank()) return SkillResult.failure("update 需要 content 参数");

    Path skillDir = skillsLoader.resolveUserSkillDir(name);
    Path skillFile = skillsLoader.requireUserSkillsPath(skillDir.resolve("SKILL.md"));

    if (!Files.exists(skillFile)) {
      // update 的目标必须是用户自有 skill —— 不存在于用户目录时，
      // 可能是公共库 skill（只读），给出针对性提示而非误导性的"请先 create"。
      SkillManifest existing = skillsLoader.findManifest(name);
      if (existing != null && "PUBLIC".equals(existing.getSource())) {
        return SkillResult.failure("Skill '" + name + "' 来自公共 Skills 库（只读），不能直接修改；"
          + "如需定制，请用 action=create 在自有库创建同名技能覆盖公共版本。");
      }
      return SkillResult.failure("Skill '" + name + "' 不存在，请先 create");
    }

    try {
      // 版本归档
      Path versionsDir = skillsLoader.requireUserSkillsPath(skillDir.resolve(".versions"));
      String oldContent = Files.readString(skillFile, StandardCharsets.UTF_8);
      // 从旧内容提取版本号
      String oldVersion = extractVersion(oldContent);
      // 防御：oldVersion 如果含 ".." 或路径分隔符，归档文件名会逃逸到 .versions/ 之外
      if (!oldVersion.matches("[A-Za-z0-9][A-Za-z0-9._-]*")) {
        return SkillResult.failure("非法的 skill 版本号");
      }
      String archiveDate = LocalDate.now().format(DATE_FMT);
      String archiveName = oldVersion + "_" + archiveDate + ".md";
      Path archive = skillsLoader.requireUserSkillsPath(versionsDir.resolve(archiveName));
      for (int n = 1; Files.exists(archive); n++) {
        archiveName = oldVersion + "_" + archiveDate + "_" + n + ".md";
        archive = skillsLoader.requireUserSkillsPath(versionsDir.resolve(archiveName));
      }

      Files.createDirectories(versionsDir);
      SafeFileIo.atomicWriteString(archive, oldContent);
      SafeFileIo.atomicWriteString(skillFile, content);

      skillsLoader.reload();

      log.info("[ManageSkillSkill] Updated skill '{}', archived as {}", name, archiveName);

      Map<String, Object> data = new LinkedHashMap<>();
      data.put("name", name);
      data.put("archivedVersion", archiveName);

      return SkillResult.success(
          "Skill '" + name + "' 更新成功，旧版本已归档为 " + archiveName, data);
    } catch (IOException e) {
      return SkillResult.failure("更新失败: " + e.getMessage());
    }
  }

  private SkillResult doDelete(Map<String, Object> args) {
    String name = (String) args.get("name");
    if (name == null || name.isBlank()) return SkillResult.failure("delete 需要 name 参数");

    Path skillDir = skillsLoader.resolveUserSkillDir(name);
    if (!Files.exists(skillDir)) {
      // delete 要删除的也应是用户自有目录下的 skill —— 公共库来源（这里找不到）只读。
      SkillManifest existing = skillsLoader.findManifest(name);
      if (existing != null && "PUBLIC".equals(existing.getSource())) {
        return SkillResult.failure("Skill '" + name + "' 来自公共 Skills 库（只读），不能删除；"
          + "如需停用，将可见性设为隐藏即可。");
      }
      return SkillResult.failure("Skill '" + name + "' 不存在");
    }

    try {
      Path trashDir = skillsLoader.requireUserSkillsPath(skillsLoader.getUserSkillsDir().resolve(".trash"));
      String trashBase = name + "_" + LocalDate.now().format(DATE_FMT);
      Path target = skillsLoader.requireUserSkillsPath(
        trashDir.resolve(trashBase));
      for (int n = 1; Files.exists(target); n++) {
        target = skillsLoader.requireUserSkillsPath(trashDir.resolve(trashBase + "_" + n));
      }

      Files.createDirectories(trashDir);
      Files.move(skillDir, target);

      skillsLoader.reload();

      log.info("[ManageSkillSkill] Deleted (trashed) skill '{}' -> {}", name, target);

      Map<String, Object> data = new LinkedHashMap<>();
      data.put("name", name);
      data.put("trashedTo", target.toString());

      return SkillResult.success("Skill '" + name + "' 已删除（可从 .trash 恢复）。", data);
    } catch (IOException e) {
      return SkillResult.failure("删除失败: " + e.getMessage());
    }
  }

  private SkillResult doList(Map<String, Object> args) throws IOException {
    String query = args.get("query") instanceof String s ? s.strip() : "";
    Integer offsetArg = integerArg(args.get("offset"));
    Integer limitArg = integerArg(args.get("limit"));
    if (offsetArg == null && args.containsKey("offset")) {
      return SkillResult.failure("offset 必须为非负整数");
    }
    if (limitArg == null && args.containsKey("limit")) {
      return SkillResult.failure("limit 必须为正整数");
    }
    int offset = offsetArg == null ? 0 : offsetArg;
    int limit = limitArg == null ? 20 : Math.min(limitArg, 50);
    if (offset < 0) {
      return SkillResult.failure("offset 必须为非负整数");
    }
    if (limit <= 0) {
      return SkillResult.failure("limit 必须为正整数");
    }

    String[] terms = Arrays.stream(query.toLowerCase(Locale.ROOT).split("\\s+"))
      .filter(term -> !term.isBlank())
      .toArray(String[]::new);
    List<SkillManifest> matches = skillsLoader.listPromptSkills().stream()
      .filter(SkillManifest::isEnabled)
      .filter(manifest -> matchesQuery(manifest, terms))
      .sorted(Comparator.comparing(
        SkillManifest::getName, String.CASE_INSENSITIVE_ORDER))
      .toList();
    int total = matches.size();
    int from = Math.min(offset, total);
    int end = from;

    int printedChars = 1024;
    List<Map<String, Object>> skills = new ArrayList<>();
    for (SkillManifest manifest : matches.subList(from, Math.min(from + limit, total))) {
      Map<String, Object> item = new LinkedHashMap<>();
      item.put("name", manifest.getName());
      item.put("description", abbreviate(manifest.getDescription(), 500));
      item.put("location", manifest.getPromptSkillPath());
      item.put("source", manifest.getSource());
      item.put("requires", manifest.getRequires() == null ? List.of() : manifest.getRequires());
      if (manifest.getComposedWith() != null && !manifest.getComposedWith().isEmpty()) {
        item.put("composedWith", manifest.getComposedWith());
      }
      int cost = JSON.writeValueAsString(item).length() + 1;
      if (printedChars + cost > MAX_DISCOVERY_CHARS) {
        if (!skills.isEmpty()) {
          break;
        }
        item.remove("requires");
        item.remove("composedWith");
        item.put("metadataTruncated", true);
        cost = JSON.writeValueAsString(item).length() + 1;
      }
      skills.add(item);
      printedChars += cost;
      end++;
    }

    Integer nextOffset = end < total ? end : null;
    Map<String, Object> data = new LinkedHashMap<>();
    data.put("skills", skills);
    data.put("total", total);
    data.put("offset", offset);
    data.put("nextOffset", nextOffset);
    data.put("hasMore", nextOffset != null);
    return SkillResult.success(
      "找到 " + total + " 个启用的 Prompt Skills，返回 " + skills.size() + " 个。", data);
  }

  private static Integer integerArg(Object value) {
    if (value == null) return null;
    if (value instanceof Number n) {
      double number = n.doubleValue();
      if (!Double.isFinite(number) || number != Math.rint(number)
        || number > Integer.MAX_VALUE || number < Integer.MIN_VALUE) {
        return null;
      }
      return (int) number;
    }
    return null;
  }

  private static boolean matchesQuery(SkillManifest manifest, String[] terms) {
    if (terms.length == 0) return true;
    String searchable = ((manifest.getName() == null ? "" : manifest.getName())
      + " " + (manifest.getDescription() == null ? "" : manifest.getDescription()))
      .toLowerCase(Locale.ROOT);
    return Arrays.stream(terms).allMatch(searchable::contains);
  }

  private static String abbreviate(String value, int maxChars) {
    if (value != null && value.length() > maxChars) {
      return value.substring(0, maxChars - 1) + "…";
    }
    return value;
  }

  private String extractVersion(String content) {
    if (content.startsWith("---")) {
      int end = content.indexOf("\n---", 3);
      if (end > 0) {
        String frontmatter = content.substring(3, end);
        for (String line : frontmatter.split("\n")) {
          String trimmed = line.trim();
          if (trimmed.startsWith("version:")) {
            return trimmed.substring("version:".length()).trim().replace("\"", "").replace("'", "");
          }
        }
      }
    }
    return "unknown";
  }
}
