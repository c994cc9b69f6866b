package com.mivelor.server.agent.core.tool;

import org.springframework.stereotype.Service;

/**
 * 图表工具服务（占位）。
 */
@Service
public class ChartToolService {
}
