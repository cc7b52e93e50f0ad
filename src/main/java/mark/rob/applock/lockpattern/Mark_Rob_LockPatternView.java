package mark.rob.applock.lockpattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The 3x3 grid of dots on which the user draws a pattern with one finger. Every dot the finger
 * passes over joins the pattern once; a dot skipped over on a straight line between two dots
 * joins too. Lifting the finger hands the pattern to {@link OnPatternListener#onPatternDetected}.
 * In stealth mode no path and no chosen dot is drawn.
 */
public class Mark_Rob_LockPatternView extends View {

    /**
     * One dot of the grid. Patterns travel as ArrayList&lt;Cell&gt; extras and are compared with
     * List.equals, so two cells with the same row and column are equal.
     */
    public static class Cell implements Parcelable {
        final int row;
        final int column;

        public Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Cell)) {
                return false;
            }
            Cell other = (Cell) o;
            return row == other.row && column == other.column;
        }

        @Override
        public int hashCode() {
            return row * SIZE + column;
        }

        @Override
        public String toString() {
            return "(row=" + row + ",column=" + column + ")";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(row);
            dest.writeInt(column);
        }

        public static final Parcelable.Creator<Cell> CREATOR = new Parcelable.Creator<Cell>() {
            @Override
            public Cell createFromParcel(Parcel in) {
                return new Cell(in.readInt(), in.readInt());
            }

            @Override
            public Cell[] newArray(int size) {
                return new Cell[size];
            }
        };
    }

    /** How the drawn pattern is shown: Animate is drawn like Correct. */
    public enum DisplayMode {
        Correct, Animate, Wrong
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    static final int SIZE = 3;

    /** Part of a cell's width and height around its centre in which the finger hits the dot. */
    private static final float HIT_FACTOR = 0.35f;

    private static final int COLOR_DOT = Color.WHITE;
    private static final int COLOR_CORRECT = 0xFF4DD0E1;
    private static final int COLOR_WRONG = 0xFFE53935;

    private final ArrayList<Cell> mPattern = new ArrayList<Cell>(SIZE * SIZE);
    private final boolean[][] mDrawn = new boolean[SIZE][SIZE];
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private DisplayMode mDisplayMode = DisplayMode.Correct;
    private boolean mInProgress;
    private boolean mInStealthMode;
    private boolean mTactileFeedbackEnabled = true;
    private float mFingerX;
    private float mFingerY;
    private OnPatternListener mListener;

    public Mark_Rob_LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeCap(Paint.Cap.ROUND);
        mPathPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        mListener = listener;
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        mTactileFeedbackEnabled = enabled;
    }

    public void setInStealthMode(boolean inStealthMode) {
        mInStealthMode = inStealthMode;
        invalidate();
    }

    public DisplayMode getDisplayMode() {
        return mDisplayMode;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        mDisplayMode = displayMode;
        invalidate();
    }

    /** A copy of the cells drawn so far, in order. */
    public List<Cell> getPattern() {
        return new ArrayList<Cell>(mPattern);
    }

    /** Removes the pattern without telling the listener. */
    public void clearPattern() {
        resetPattern();
        invalidate();
    }

    private void resetPattern() {
        mPattern.clear();
        for (int i = 0; i < SIZE; i++) {
            for (int j = 0; j < SIZE; j++) {
                mDrawn[i][j] = false;
            }
        }
        mDisplayMode = DisplayMode.Correct;
        mInProgress = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        boolean anyWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
        boolean anyHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED;
        if (anyWidth && anyHeight) {
            width = height = (int) (240 * getResources().getDisplayMetrics().density);
        } else if (anyWidth) {
            width = height;
        } else if (anyHeight) {
            height = width;
        }
        int side = Math.min(width, height);
        setMeasuredDimension(side, side);
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) SIZE;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) SIZE;
    }

    private float centerX(int column) {
        return getPaddingLeft() + (column + 0.5f) * cellWidth();
    }

    private float centerY(int row) {
        return getPaddingTop() + (row + 0.5f) * cellHeight();
    }

    /** The cell whose dot is under the point, or null. */
    private Cell cellAt(float x, float y) {
        int column = (int) Math.floor((x - getPaddingLeft()) / cellWidth());
        int row = (int) Math.floor((y - getPaddingTop()) / cellHeight());
        if (row < 0 || row >= SIZE || column < 0 || column >= SIZE) {
            return null;
        }
        if (Math.abs(x - centerX(column)) > cellWidth() * HIT_FACTOR
                || Math.abs(y - centerY(row)) > cellHeight() * HIT_FACTOR) {
            return null;
        }
        return new Cell(row, column);
    }

    private void addCell(Cell cell) {
        if (!mPattern.isEmpty()) {
            // a dot passed over on a straight line between the last dot and this one joins first
            Cell last = mPattern.get(mPattern.size() - 1);
            int dRow = cell.row - last.row;
            int dColumn = cell.column - last.column;
            if (dRow % 2 == 0 && dColumn % 2 == 0) {
                int midRow = last.row + dRow / 2;
                int midColumn = last.column + dColumn / 2;
                if (!mDrawn[midRow][midColumn]) {
                    addCell(new Cell(midRow, midColumn));
                }
            }
        }
        mDrawn[cell.row][cell.column] = true;
        mPattern.add(cell);
        if (mTactileFeedbackEnabled) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING
                            | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
        if (mListener != null) {
            mListener.onPatternCellAdded(getPattern());
        }
    }

    private void handleTouchAt(float x, float y) {
        Cell cell = cellAt(x, y);
        if (cell != null && !mDrawn[cell.row][cell.column]) {
            if (!mInProgress) {
                mInProgress = true;
                mDisplayMode = DisplayMode.Correct;
                if (mListener != null) {
                    mListener.onPatternStart();
                }
            }
            addCell(cell);
        }
        mFingerX = x;
        mFingerY = y;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                resetPattern();
                handleTouchAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    handleTouchAt(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                handleTouchAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                if (mInProgress) {
                    mInProgress = false;
                    if (mListener != null) {
                        mListener.onPatternDetected(getPattern());
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mInProgress) {
                    resetPattern();
                    if (mListener != null) {
                        mListener.onPatternCleared();
                    }
                }
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = Math.min(cellWidth(), cellHeight());
        int color = mDisplayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;
        boolean showPath = !mInStealthMode;

        if (showPath && !mPattern.isEmpty()) {
            mPathPaint.setColor(color);
            mPathPaint.setStrokeWidth(cell * 0.08f);
            for (int i = 1; i < mPattern.size(); i++) {
                Cell from = mPattern.get(i - 1);
                Cell to = mPattern.get(i);
                canvas.drawLine(centerX(from.column), centerY(from.row),
                        centerX(to.column), centerY(to.row), mPathPaint);
            }
            if (mInProgress) {
                Cell last = mPattern.get(mPattern.size() - 1);
                canvas.drawLine(centerX(last.column), centerY(last.row), mFingerX, mFingerY, mPathPaint);
            }
        }

        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                float cx = centerX(column);
                float cy = centerY(row);
                if (showPath && mDrawn[row][column]) {
                    mPathPaint.setColor(color);
                    mPathPaint.setStrokeWidth(cell * 0.04f);
                    canvas.drawCircle(cx, cy, cell * 0.3f, mPathPaint);
                    mDotPaint.setColor(color);
                } else {
                    mDotPaint.setColor(COLOR_DOT);
                }
                canvas.drawCircle(cx, cy, cell * 0.08f, mDotPaint);
            }
        }
    }
}
