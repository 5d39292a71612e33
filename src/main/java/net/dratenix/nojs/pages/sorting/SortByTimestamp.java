/*
 * Compares rows by parsing their pubdate column as a long on every comparison.
 */
package net.dratenix.nojs.pages.sorting;

import java.util.Comparator;

import net.dratenix.shape.data.api.IDto;

/**
 * Orders rows by their numeric "pubdate"; newest first when descending.
 */
public class SortByTimestamp implements Comparator<IDto> {

	private final Direction direction;

	public SortByTimestamp(Direction direction) {
		this.direction = direction;
	}

	@Override
	public int compare(IDto a, IDto b) {
		// A missing or non-numeric pubdate throws NumberFormatException; for 100 against 200 the
		// result is -1, flipped to 1 when descending.
		int order = Long.compare(Long.parseLong(a.get("pubdate")), Long.parseLong(b.get("pubdate")));
		return direction == Direction.DESCENDING ? -order : order;
	}
}
