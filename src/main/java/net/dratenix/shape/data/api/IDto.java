package net.dratenix.shape.data.api;

import java.util.Map;

/**
 * One row: column names to their values as text.
 */
public interface IDto extends Map<String, String> {
}
