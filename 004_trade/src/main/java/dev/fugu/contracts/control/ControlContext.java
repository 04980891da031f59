/*
 * Travels with a service request so the service can tell which caller asked.
 */
package dev.fugu.contracts.control;

public record ControlContext(String requestId) {
}
