/*
 * Loads a row file into a list of string-keyed maps, one map per JSON object. The file is either
 * JSON Lines or a single JSON array of objects. loadRows resolves the path, checks that it is a
 * regular file within the size cap, then picks a parser by the lowercased file extension. Every
 * failure, including I/O and JSON syntax errors, reaches the caller as IllegalArgumentException.
 */
package com.mivelor.server.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 读取行数据文件,供 rowsFromFile 用。
 * 支持 .jsonl(每行一个对象) / .json(对象数组)。CSV 刻意不收——数组/向量列会退化成字符串,类型不保。
 */
public final class RowFileLoader {
	// 文件大小上限 512MB,.jsonl/.json 共用;文件会被全量加载成 List<Map>。
	private static final long MAX_BYTES = 512L * 1024 * 1024;

	private RowFileLoader() {
	}

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** 读指定路径的 jsonl/json,返回行列表。不合规/空 → IllegalArgumentException。 */
	public static List<Map<String, Object>> loadRows(String filePath) {
		Path path;
		try {
			// Path.of throws on strings the file system cannot represent; that is turned into the
			// path error here.
			path = Path.of(filePath).normalize().toAbsolutePath();
		} catch (Exception e) {
			throw new IllegalArgumentException("rowsFromFile 路径非法: " + filePath);
		}
		if (!Files.isRegularFile(path)) {
			throw new IllegalArgumentException("rowsFromFile 文件不存在: " + path);
		}
		// Lowercasing with Locale.ROOT makes the extension check case-insensitive regardless of
		// the server locale, so "ROWS.JSONL" is read as JSON Lines.
		String lower = path.getFileName().toString().toLowerCase(Locale.ROOT);
		try {
			long size = Files.size(path);
			// The size is checked before any parsing. Integer division truncates the reported
			// figure, so a 600.9MB file shows as "600MB > 512MB".
			if (size > MAX_BYTES) {
				throw new IllegalArgumentException("rowsFromFile 文件过大(" + (size / 1024 / 1024) + "MB > "
						+ (MAX_BYTES / 1024 / 1024) + "MB 上限): " + path);
			}
			List<Map<String, Object>> rows = new ArrayList<>();
			if (lower.endsWith(".jsonl")) {
				try (BufferedReader r = Files.newBufferedReader(path)) {
					String line;
					// n counts blank lines too, so the line number in the error matches the
					// physical line in the file.
					long n = 0;
					while ((line = r.readLine()) != null) {
						n++;
						if (line.isBlank()) {
							continue;
						}
						JsonNode node = MAPPER.readTree(line);
						if (!node.isObject()) {
							throw new IllegalArgumentException(
									"rowsFromFile 第 " + n + " 行不是对象(JSONL 要求每行一个对象)");
						}
						// Nested objects and arrays inside a row become nested maps and lists,
						// which keeps their types.
						rows.add(MAPPER.convertValue(node, new TypeReference<Map<String, Object>>() {
						}));
					}
				}
			} else if (lower.endsWith(".json")) {
				// The whole file is parsed into one tree before any row is converted.
				JsonNode root = MAPPER.readTree(path.toFile());
				if (!root.isArray()) {
					throw new IllegalArgumentException("rowsFromFile .json 必须是对象数组: " + path);
				}
				for (JsonNode node : root) {
					if (!node.isObject()) {
						throw new IllegalArgumentException("rowsFromFile .json 数组元素必须是对象");
					}
					rows.add(MAPPER.convertValue(node, new TypeReference<Map<String, Object>>() {
					}));
				}
			} else {
				throw new IllegalArgumentException(
						"rowsFromFile 只支持 .jsonl(每行一个对象)/.json(对象数组): " + lower + "(CSV 刻意不收——数组/向量列会退化成字符串,类型不保)");
			}
			// An empty file, a JSONL file with only blank lines, or "[]" all end up here.
			if (rows.isEmpty()) {
				throw new IllegalArgumentException("rowsFromFile 文件无有效行: " + path);
			}
			return rows;
		} catch (IllegalArgumentException e) {
			// The method's own messages are rethrown unchanged so they are not wrapped as a
			// generic read failure below.
			throw e;
		} catch (Exception e) {
			throw new IllegalArgumentException("rowsFromFile 读取失败: " + path + " — " + e.getMessage());
		}
	}
}
