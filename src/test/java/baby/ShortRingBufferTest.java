/*
 * Checks that the ring buffer keeps a rectangular block of a source grid when columns or rows are
 * appended or prepended. This is tested both while there is room for them and once the buffer is
 * full, when the cells at the far end are dropped. Each source cell holds 10 * row + col, so 23
 * means row 2, column 3, and assertHolds can work out what every logical cell should hold.
 */
package baby;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShortRingBufferTest {
	/** A source grid whose cell [row][col] holds 10 * row + col */
	static final short[][] SRC = new short[6][6];
	static {
		for (int r = 0; r < 6; r++)
			for (int c = 0; c < 6; c++) SRC[r][c] = (short) (10 * r + c);
	}

	/** The buffer's logical cells are the source block whose top left is (col, row) */
	static void assertHolds(ShortRingBuffer b, int cols, int rows, int col, int row) {
		// colCount and rowCount are the columns and rows filled so far, which can be fewer than
		// the buffer's size.
		assertEquals(cols, b.colCount);
		assertEquals(rows, b.rowCount);
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < cols; c++) assertEquals(10 * (row + r) + col + c, b.get(c, r));
	}

	@Test
	public void columnsAreAppendedAndPrependedWithRoomAndOnceFull() {
		ShortRingBuffer b = new ShortRingBuffer(3, 2);
		b.loadRegion(SRC, 1, 1, 2, 2);
		// A 2-column block in a 3-column buffer leaves room, so column 3 is added and column 1
		// stays.
		b.appendColumn(SRC, 3, 1);
		assertHolds(b, 3, 2, 1, 1);
		// Once the buffer is full, adding column 4 drops column 1, and the block now starts at
		// column 2.
		b.appendColumn(SRC, 4, 1);
		assertHolds(b, 3, 2, 2, 1);
		b.prependColumn(SRC, 1, 1);
		assertHolds(b, 3, 2, 1, 1);
		b.prependColumnRange(SRC, 0, 1, 1);
		assertHolds(b, 3, 2, 0, 1);

		b = new ShortRingBuffer(3, 2);
		b.loadRegion(SRC, 2, 1, 2, 2);
		b.prependColumn(SRC, 1, 1);
		assertHolds(b, 3, 2, 1, 1);
		// Adding columns 4 and 5 drops columns 1 and 2, leaving columns 3 to 5.
		b.appendColumnRange(SRC, 4, 1, 2);
		assertHolds(b, 3, 2, 3, 1);
	}

	@Test
	public void rowsAreAppendedAndPrependedWithRoomAndOnceFull() {
		ShortRingBuffer b = new ShortRingBuffer(2, 3);
		b.loadRegion(SRC, 1, 1, 2, 2);
		b.appendRow(SRC, 1, 3);
		assertHolds(b, 2, 3, 1, 1);
		b.appendRow(SRC, 1, 4);
		assertHolds(b, 2, 3, 1, 2);
		b.prependRow(SRC, 1, 1);
		assertHolds(b, 2, 3, 1, 1);

		b = new ShortRingBuffer(2, 3);
		b.loadRegion(SRC, 1, 2, 2, 2);
		b.prependRow(SRC, 1, 1);
		assertHolds(b, 2, 3, 1, 1);
	}

	@Test
	public void rowRangesKeepTheSourceOrder() {
		ShortRingBuffer b = new ShortRingBuffer(2, 3);
		b.loadRegion(SRC, 0, 0, 2, 2);
		// one row with room, then one that overwrites the oldest
		b.appendRowRange(SRC, 0, 2, 2);
		assertHolds(b, 2, 3, 0, 1);
		b.appendRowRange(SRC, 0, 4, 2);
		assertHolds(b, 2, 3, 0, 3);
		// Rows 1 and 2 go back in front, and rows 4 and 5 are dropped.
		b.prependRowRange(SRC, 0, 1, 2);
		assertHolds(b, 2, 3, 0, 1);
	}
}
