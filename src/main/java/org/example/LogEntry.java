package org.example;

// One row of the migration log.
public record LogEntry(String recordId, String metadataStatus, String errorMessage) {
}
