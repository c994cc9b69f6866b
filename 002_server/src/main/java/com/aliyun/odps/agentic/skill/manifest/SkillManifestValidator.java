package com.aliyun.odps.agentic.skill.manifest;

import java.util.ArrayList;
import java.util.List;

/** Checks a manifest before the catalog takes it. */
public class SkillManifestValidator {

    /**
     * A name must start with a letter or digit, then hold only letters, digits, underscores and
     * hyphens.
     */
    private static final String NAME_PATTERN = "[A-Za-z0-9][A-Za-z0-9_-]*";

    /** The problems of a manifest; empty when it is valid. */
    public List<String> validate(SkillManifest manifest) {
        List<String> errors = new ArrayList<>();
        // matches() tests the whole name, so one space or dot anywhere rejects it, and a null name
        // is reported too.
        if (manifest.getName() == null || !manifest.getName().matches(NAME_PATTERN)) {
            errors.add("invalid or missing name: " + manifest.getName());
        }
        return errors;
    }
}
