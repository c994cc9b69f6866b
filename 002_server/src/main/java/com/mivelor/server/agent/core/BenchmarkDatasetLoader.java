/*
 * Parses a JSON benchmark dataset from a stream into BenchmarkCaseV2 objects, accepting a
 * top-level array or an object with a cases array.
 */
package com.mivelor.server.agent.core;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.dto.BenchmarkCaseV2;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Component;

/**
 * Reads a V2 benchmark dataset: a JSON array of cases, or an object holding them under "cases".
 */
@Component
public class BenchmarkDatasetLoader {

    /**
     * Fields the DTO lacks are ignored rather than failing the load.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public List<BenchmarkCaseV2> loadV2Format(InputStream in) throws IOException {
        JsonNode root = mapper.readTree(in);
        JsonNode cases = root != null && root.isObject() ? root.path("cases") : root;
        List<BenchmarkCaseV2> out = new ArrayList<>();
        // An object without an array under cases, or any other JSON, gives an empty list; a case
        // that cannot be mapped fails the whole load.
        if (cases != null && cases.isArray()) {
            for (JsonNode node : cases) {
                out.add(mapper.treeToValue(node, BenchmarkCaseV2.class));
            }
        }
        return out;
    }
}
