/*
 * Keeps a fixed-capacity grid of shorts whose logical origin can rotate, so a window over a larger
 * source array can slide one column or row at a time. While the grid is below capacity, prepends
 * physically shift cells and appends write into the next free slot. Once it is full, the column or
 * row on the opposite side is overwritten in place and colHead or rowHead is rotated. get and set
 * translate logical coordinates through the heads, writeRow and writeColumn build on set, and the
 * range methods repeat the single-step calls.
 */
package baby;

public class ShortRingBuffer {

    /**
     * Physical storage of height rows by width columns, fixed at construction; the no-argument
     * constructor leaves it null.
     */
    short[][] grid;

    /**
     * width and height are the capacity; colCount and rowCount are how many columns and rows
     * currently hold data.
     */
    int width;
    int colCount;
    int height;
    int rowCount;

    // The absolute coordinates of the [0,0] entry.
    int colHead;
    /**
     * While the grid is still growing, each head equals count modulo capacity, which is the
     * physical index of the next free slot for an append and maps logical 0 to physical 0.
     */
    int rowHead;

    public ShortRingBuffer() {

    }

    public ShortRingBuffer(int width, int height) {
        this.width = width;
        this.height = height;
        this.colCount = this.rowCount = 0;

        grid = new short[this.height][this.width];
    }

    /**
     * Copies a colCount by rowCount block from src at (scol, srow) into the top-left of grid;
     * heads equal to the counts act as 0 in get and set.
     */
    void loadRegion(short[][] src, int scol, int srow, int colCount, int rowCount) {
        this.colCount = colCount;
        this.rowCount = rowCount;

        for (int r = 0; r < rowCount; r++) {
            System.arraycopy(src[srow + r], scol, grid[r], 0, colCount);
        }

        colHead = this.colCount;
        rowHead = this.rowCount;
    }

    /**
     * Only counts and heads are cleared; grid keeps its old cells and its capacity.
     */
    void reset() {
        this.colHead = this.colCount = 0;
        this.rowHead = this.rowCount = 0;
    }

    short get(int col, int row) {
        // Adding colCount first allows negative offsets down to -colCount, since Java % keeps the
        // dividend's sign; with colCount 4, colHead 1 and col -1 this gives (4-1+1)%4 = 0, the
        // same cell as logical 3. A colCount of zero makes % throw ArithmeticException.
        col = (colCount + col + colHead) % colCount;
        row = (rowCount + row + rowHead) % rowCount;

        return grid[row][col];
    }

    void set(int col, int row, short val) {
        col = (colCount + col + colHead) % colCount;
        row = (rowCount + row + rowHead) % rowCount;

        grid[row][col] = val;
    }

    /**
     * Each cell goes through set, so col + i wraps around the logical columns while src is indexed
     * directly.
     */
    void writeRow(int col,  int row, short[][] src, int scol, int srow, int len) {
        for (int i = 0; i < len; i++) {
            set(col + i, row, src[srow][scol + i]);
        }
    }

    void writeColumn(int col, int row, short[][] src, int scol, int srow, int len) {
        for (int i = 0; i < len; i++) {
            set(col, row + i, src[srow + i][scol]);
        }
    }

    /**
     * Below capacity, every row shifts right one physical slot and the new cell lands in physical
     * column 0, which is logical 0 while growing. When full, the logical last column is
     * overwritten and colHead steps back: with colCount 4 and colHead 0, physical 3 is written and
     * colHead becomes 3.
     */
    void prependColumn(short[][] src, int scol, int srow) {
        if (colCount < width) {
            for (int r = 0; r < rowCount; r++) {
                int row = (rowCount + r + rowHead) % rowCount;
                System.arraycopy(grid[row], 0, grid[row], 1, colCount);
                grid[row][0] = src[srow + r][scol];
            }

            colCount++;
            colHead = colCount % width;
        }
        else {
            writeColumn(colCount - 1, 0, src, scol, srow, rowCount);
            colHead = (colHead - 1 + colCount) % colCount;
        }
    }

    /**
     * Writes len cells from logical row rowOff but leaves colCount and colHead unchanged, unlike
     * prependPartialColumn.
     */
    void prependPartialColumnRaw(short[][] src, int scol, int srow, int len, int rowOff) {
        if (len == 0) return;

        if (colCount < width) {
            for (int r = 0; r < len; r++) {
                int row = (rowCount + rowOff + r + rowHead) % rowCount;
                System.arraycopy(grid[row], 0, grid[row], 1, colCount);
                grid[row][0] = src[srow + r][scol];
            }
        }
        else {
            writeColumn(colCount - 1, rowOff, src, scol, srow, len);
        }
    }

    void prependPartialColumn(short[][] src, int scol, int srow, int len, int rowOff) {
        if (len == 0) return;

        if (colCount < width) {
            for (int r = 0; r < len; r++) {
                int row = (rowCount + rowOff + r + rowHead) % rowCount;
                System.arraycopy(grid[row], 0, grid[row], 1, colCount);
                grid[row][0] = src[srow + r][scol];
            }

            colCount++;
            colHead = colCount % width;
        }
        else {
            writeColumn(colCount - 1, rowOff, src, scol, srow, len);
            colHead = (colHead - 1 + colCount) % colCount;
        }
    }

    /**
     * Below capacity, the cell goes into physical column colHead; with width 4 after loading 2
     * columns, it writes physical 2 and colHead becomes 3. When full, logical column 0 is
     * overwritten and colHead advances so that column reads as the last.
     */
    void appendColumn(short[][] src, int scol, int srow) {
        if (colCount < width) {
            for (int r = 0; r < rowCount; r++) {
                int row = (rowCount + r + rowHead) % rowCount;
                grid[row][colHead] = src[srow + r][scol];
            }

            colCount++;
            colHead = colCount % width;
        }
        else {
            writeColumn(0, 0, src, scol, srow, rowCount);
            colHead = (colHead + 1) % colCount;
        }
    }

    /**
     * Same cells as appendPartialColumn, without changing colCount or colHead.
     */
    void appendPartialColumnRaw(short[][] src, int scol, int srow, int len, int rowOff) {
        if (len == 0) return;

        if (colCount < width) {
            for (int r = 0; r < len; r++) {
                int row = (rowCount + rowOff + r + rowHead) % rowCount;
                grid[row][colHead] = src[srow + r][scol];
            }
        }
        else {
            writeColumn(0, rowOff, src, scol, srow, len);
        }
    }

    void appendPartialColumn(short[][] src, int scol, int srow, int len, int rowOff) {
        if (len == 0) return;

        if (colCount < width) {
            for (int r = 0; r < len; r++) {
                int row = (rowCount + rowOff + r + rowHead) % rowCount;
                grid[row][colHead] = src[srow + r][scol];
            }

            colCount++;
            colHead = colCount % width;
        }
        else {
            writeColumn(0, rowOff, src, scol, srow, len);
            colHead = (colHead + 1) % colCount;
        }
    }

    boolean prependColumnRange(short[][] src, int scol, int srow, int len) {
        // Iterates backward so the source order is kept: for len 3, scol+2 goes in first and scol
        // ends at logical 0. Returns true on every call.
        for (int i = len - 1; i >= 0; i--) {
            prependColumn(src, scol + i, srow);
        }

        return true;
    }

    boolean appendColumnRange(short[][] src, int scol, int srow, int len) {
        for (int i = 0; i < len; i++) {
            appendColumn(src, scol + i, srow);
        }

        return true;
    }

    /**
     * Below capacity, each logical column shifts down one physical row, which needs rowCount <
     * height for the r + 1 index. When full, the last logical row is overwritten and rowHead steps
     * back.
     */
    void prependRow(short[][] src, int scol, int srow) {
        if (rowCount < height) {
            for (int c = 0; c < colCount; c++) {
                int col = (colCount + c + colHead) % colCount;

                // Shift from the bottom up so no row is overwritten before it is moved.
                for (int r = rowCount - 1; r >= 0; r--) {
                    grid[r + 1][col] = grid[r][col];
                }
                grid[0][col] = src[srow][scol + c];
            }

            rowCount++;
            rowHead = rowCount % height;
        }
        else {
            writeRow(0, rowCount - 1, src, scol, srow, colCount);
            rowHead = (rowHead - 1 + rowCount) % rowCount;
        }
    }

    /**
     * Touches len columns from logical column colOff; rowCount and rowHead stay unchanged.
     */
    void prependPartialRowRaw(short[][] src, int scol, int srow, int len, int colOff) {
        if (len == 0) return;

        if (rowCount < height) {
            for (int i = 0; i < len; i++) {
                int col = (colCount + colOff + i + colHead) % colCount;

                for (int r = rowCount - 1; r >= 0; r--) {
                    grid[r + 1][col] = grid[r][col];
                }
                grid[0][col] = src[srow][scol + i];
            }
        }
        else {
            writeRow(colOff, rowCount - 1, src, scol, srow, len);
        }
    }

    void prependPartialRow(short[][] src, int scol, int srow, int len, int colOff) {
        if (len == 0) return;

        if (rowCount < height) {
            for (int i = 0; i < len; i++) {
                int col = (colCount + colOff + i + colHead) % colCount;

                for (int r = rowCount - 1; r >= 0; r--) {
                    grid[r + 1][col] = grid[r][col];
                }
                grid[0][col] = src[srow][scol + i];
            }

            rowCount++;
            rowHead = rowCount % height;
        }
        else {
            writeRow(colOff, rowCount - 1, src, scol, srow, len);
            rowHead = (rowHead - 1 + rowCount) % rowCount;
        }
    }

    /**
     * Below capacity, rowHead is the next free physical row. When full, logical row 0 is
     * overwritten and rowHead advances so it becomes the last row.
     */
    void appendRow(short[][] src, int scol, int srow) {
        if (rowCount < height) {
            for (int c = 0; c < colCount; c++) {
                int col = (colCount + c + colHead) % colCount;
                grid[rowHead][col] = src[srow][scol + c];
            }

            rowCount++;
            rowHead = rowCount % height;
        }
        else {
            writeRow(0, 0, src, scol, srow, colCount);
            rowHead = (rowHead + 1) % rowCount;
        }
    }

    void appendPartialRowRaw(short[][] src, int scol, int srow, int len, int colOff) {
        if (len == 0) return;

        if (rowCount < height) {
            for (int i = 0; i < len; i++) {
                int col = (colCount + colOff + i + colHead) % colCount;
                grid[rowHead][col] = src[srow][scol + i];
            }
        }
        else {
            writeRow(colOff, 0, src, scol, srow, len);
        }
    }

    void appendPartialRow(short[][] src, int scol, int srow, int len, int colOff) {
        if (len == 0) return;

        if (rowCount < height) {
            for (int i = 0; i < len; i++) {
                int col = (colCount + colOff + i + colHead) % colCount;
                grid[rowHead][col] = src[srow][scol + i];
            }

            rowCount++;
            rowHead = rowCount % height;
        }
        else {
            writeRow(colOff, 0, src, scol, srow, len);
            rowHead = (rowHead + 1) % rowCount;
        }
    }

    /**
     * Walks the source rows in reverse so srow ends as logical row 0.
     */
    void prependRowRange(short[][] src, int scol, int srow, int len) {
        for (int i = len - 1; i >= 0; i--) {
            prependRow(src, scol, srow + i);
        }
    }

    /**
     * Once full, each step evicts the oldest logical row.
     */
    void appendRowRange(short[][] src, int scol, int srow, int len) {
        for (int i = 0; i < len; i++) {
            appendRow(src, scol, srow + i);
        }
    }

}
