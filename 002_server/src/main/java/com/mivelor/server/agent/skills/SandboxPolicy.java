package com.mivelor.server.agent.skills;

import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * 沙箱策略：判定哪些调用应走沙箱执行。
 *
 * <p>规则：
 * <ul>
 *   <li>{@link #COMMAND_SKILLS}: executeCommand / bgTask 始终走沙箱</li>
 *   <li>{@link #FILESYSTEM_SKILLS}: fileOps / readFile / writeFile 等始终走沙箱</li>
 *   <li>其它 skill: 仅当 manifest 显式标记 "external" 才走沙箱，默认内联</li>
 * </ul>
 *
 * <p>策略纯函数无 IO。
 */
@Component
public class SandboxPolicy {

    private static final Set<String> FILESYSTEM_SKILLS = Set.of(
        "fileOps", "readFile", "writeFile", "editFile", "listFiles");

    private static final Set<String> COMMAND_SKILLS = Set.of(
        "executeCommand", "bgTask");

    /**
     * 判定是否需要走沙箱。返回 true = 走沙箱；false = 内联执行。
     *
     * @param skillName  Skill 名称（如 "executeCommand"）
     * @param args       Skill 参数（暂未使用）
     * @param manifestSandboxLevel  SkillManifest 中标记的 sandbox 级别（可 null），"external" 时走沙箱
     */
    public boolean requiresSandbox(String skillName, Map<String, Object> args,
                                    String manifestSandboxLevel) {
        // A null name never goes to the sandbox, whatever the manifest level says.
        if (skillName == null) return false;
        // 1) 命令类 skill 必走
        if (COMMAND_SKILLS.contains(skillName)) return true;
        // 2) 文件系统类 skill 必走
        if (FILESYSTEM_SKILLS.contains(skillName)) return true;
        // 3) manifest 显式标记 'external' 强制走沙箱；其它值一律内联
        return "external".equalsIgnoreCase(manifestSandboxLevel);
    }

    /**
     * 简化判定（无 manifest 标记），仅基于 skill 名称。
     */
    public boolean requiresSandbox(String skillName, Map<String, Object> args) {
        // With no manifest level, only the command and filesystem name sets lead to the sandbox.
        return requiresSandbox(skillName, args, null);
    }
}
