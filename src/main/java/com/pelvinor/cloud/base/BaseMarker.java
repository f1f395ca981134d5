/*
 * Empty interface with no members; implementing it adds no behavior.
 */
package com.pelvinor.cloud.base;

public interface BaseMarker {
}
