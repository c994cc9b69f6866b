/*
 * Progress and outcome events of a UDF registration, serialized by Jackson as JSON objects whose
 * "type" property holds the record's simple name. The sealed permits list and the JsonSubTypes
 * list name the same eight records, so a new event must be added to both to be allowed and
 * deserializable. NON_NULL drops null fields, such as an unknown Uploading.sizeBytes or an absent
 * Failed.requestId or warning.
 */
package com.mivelor.server.udf.register;

@com.fasterxml.jackson.annotation.JsonTypeInfo(use = com.fasterxml.jackson.annotation.JsonTypeInfo.Id.NAME, include = com.fasterxml.jackson.annotation.JsonTypeInfo.As.PROPERTY, property = "type")
@com.fasterxml.jackson.annotation.JsonSubTypes({
  @com.fasterxml.jackson.annotation.JsonSubTypes.Type(value = RegisterEvent.PreCheckOk.class, name = "PreCheckOk"),
  @com.fasterxml.jackson.annotation.JsonSubTypes.Type(value = RegisterEvent.Uploading.class, name = "Uploading"),
  @com.fasterxml.jackson.annotation.JsonSubTypes.Type(value = RegisterEvent.Uploaded.class, name = "Uploaded"),
  @com.fasterxml.jackson.annotation.JsonSubTypes.Type(value = RegisterEvent.FunctionCreated.class, name = "FunctionCreated"),
  @com.fasterxml.jackson.annotation.JsonSubTypes.Type(value = RegisterEvent.Verifying.class, name = "Verifying"),
  @com.fasterxml.jackson.annotation.JsonSubTypes.Type(value = RegisterEvent.VerifyOk.class, name = "VerifyOk"),
  @com.fasterxml.jackson.annotation.JsonSubTypes.Type(value = RegisterEvent.Persisted.class, name = "Persisted"),
  @com.fasterxml.jackson.annotation.JsonSubTypes.Type(value = RegisterEvent.Failed.class, name = "Failed")
})
@com.fasterxml.jackson.annotation.JsonInclude(com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL)
public sealed interface RegisterEvent
        permits RegisterEvent.PreCheckOk, RegisterEvent.Uploading, RegisterEvent.Uploaded,
                RegisterEvent.FunctionCreated, RegisterEvent.Verifying, RegisterEvent.VerifyOk,
                RegisterEvent.Persisted, RegisterEvent.Failed {

    // Mirrors the names and existence flags of PreCheckContext, plus the manifest resource count
    // and whether the run is a dry run.
    record PreCheckOk(String resourceName, String functionName, boolean existsR, boolean existsF,
                      int totalResources, boolean dryRun) implements RegisterEvent {}

    // index and total place this entry within the resource list; sizeBytes is boxed so it can be
    // null and then omitted from the JSON.
    record Uploading(String name, String kind, Long sizeBytes, int index, int total, boolean skipped) implements RegisterEvent {}

    record Uploaded(String name, long durationMs) implements RegisterEvent {}

    record FunctionCreated(String name, String action) implements RegisterEvent {}

    record Verifying() implements RegisterEvent {}

    record VerifyOk(long durationMs) implements RegisterEvent {}

    record Persisted(long registeredAt, String status) implements RegisterEvent {}

    record Failed(String stage, String code, String message, String requestId, String warning) implements RegisterEvent {}
}
