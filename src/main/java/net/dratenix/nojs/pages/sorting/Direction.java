/*
 * The two sort orders SortByTimestamp can apply.
 */
package net.dratenix.nojs.pages.sorting;

public enum Direction {
	ASCENDING, DESCENDING
}
