// Stand-in for the PatternLockView library, written for this project.
package com.andrognito.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.andrognito.patternlockview.listener.PatternLockViewListener;

import java.util.ArrayList;
import java.util.List;

public class PatternLockView extends View {

    private static final int SIZE = 3;
    private static final int DEFAULT_DOT_NORMAL_SIZE = 10;
    private static final int DEFAULT_DOT_SELECTED_SIZE = 24;
    private static final int DEFAULT_PATH_WIDTH = 8;
    private static final int COLOR_NORMAL = 0xFFEEEEEE;
    private static final int COLOR_WRONG = Color.RED;

    public static class Dot {

        private static final Dot[][] DOTS = new Dot[SIZE][SIZE];

        static {
            for (int row = 0; row < SIZE; row++) {
                for (int column = 0; column < SIZE; column++) {
                    DOTS[row][column] = new Dot(row, column);
                }
            }
        }

        private final int row;
        private final int column;

        private Dot(int row, int column) {
            this.row = row;
            this.column = column;
        }

        static Dot of(int row, int column) {
            return DOTS[row][column];
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        public int getId() {
            return row * SIZE + column;
        }
    }

    private final List<Dot> pattern = new ArrayList<>();
    private final boolean[][] selected = new boolean[SIZE][SIZE];
    private final List<PatternLockViewListener> listeners = new ArrayList<>();
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int dotNormalSize;
    private int dotSelectedSize;
    private int pathWidth;
    private int viewMode;
    private int pathEndAnimationDuration;
    private boolean inStealthMode;
    private boolean tactileFeedbackEnabled;
    private boolean inputEnabled = true;
    private boolean drawing;
    private float fingerX;
    private float fingerY;

    public PatternLockView(Context context) {
        this(context, null);
    }

    /**
     * attrs only reaches View here. The library reads its pattern attributes, such as dot count,
     * sizes and colours, from it, while this stub keeps its defaults until the setters are called.
     */
    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setStyle(Paint.Style.FILL);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setDotNormalSize(int dotNormalSize) {
        this.dotNormalSize = dotNormalSize;
        invalidate();
    }

    public void setDotSelectedSize(int dotSelectedSize) {
        this.dotSelectedSize = dotSelectedSize;
        invalidate();
    }

    public void setPathWidth(int pathWidth) {
        this.pathWidth = pathWidth;
        invalidate();
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
        invalidate();
    }

    /**
     * Stored but never read in this stub; the library animates the end of the path over this
     * duration.
     */
    public void setPathEndAnimationDuration(int pathEndAnimationDuration) {
        this.pathEndAnimationDuration = pathEndAnimationDuration;
    }

    public void setInStealthMode(boolean inStealthMode) {
        this.inStealthMode = inStealthMode;
        invalidate();
    }

    public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
        this.tactileFeedbackEnabled = tactileFeedbackEnabled;
    }

    public void setInputEnabled(boolean inputEnabled) {
        this.inputEnabled = inputEnabled;
    }

    public void addPatternLockListener(PatternLockViewListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void clearPattern() {
        resetPattern();
        for (PatternLockViewListener listener : new ArrayList<>(listeners)) {
            listener.onCleared();
        }
    }

    private void resetPattern() {
        pattern.clear();
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                selected[row][column] = false;
            }
        }
        drawing = false;
        viewMode = 0;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!inputEnabled || !isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                resetPattern();
                drawing = true;
                for (PatternLockViewListener listener : new ArrayList<>(listeners)) {
                    listener.onStarted();
                }
                handleMove(x, y);
                return true;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    handleMove(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                handleMove(x, y);
                return true;
            case MotionEvent.ACTION_UP:
                handleMove(x, y);
                drawing = false;
                invalidate();
                if (!pattern.isEmpty()) {
                    for (PatternLockViewListener listener : new ArrayList<>(listeners)) {
                        listener.onComplete(new ArrayList<>(pattern));
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void handleMove(float x, float y) {
        fingerX = x;
        fingerY = y;
        Dot hit = hitTest(x, y);
        if (hit != null && !selected[hit.getRow()][hit.getColumn()]) {
            selected[hit.getRow()][hit.getColumn()] = true;
            pattern.add(hit);
            if (tactileFeedbackEnabled) {
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                        HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            }
            for (PatternLockViewListener listener : new ArrayList<>(listeners)) {
                listener.onProgress(new ArrayList<>(pattern));
            }
        }
        invalidate();
    }

    private Dot hitTest(float x, float y) {
        float cellWidth = getCellWidth();
        float cellHeight = getCellHeight();
        if (cellWidth <= 0 || cellHeight <= 0) {
            return null;
        }
        float radius = 0.7f * Math.min(cellWidth, cellHeight) / 2f;
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                float dx = x - getCenterX(column);
                float dy = y - getCenterY(row);
                if (dx * dx + dy * dy <= radius * radius) {
                    return Dot.of(row, column);
                }
            }
        }
        return null;
    }

    private float getCellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) SIZE;
    }

    private float getCellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) SIZE;
    }

    private float getCenterX(int column) {
        return getPaddingLeft() + (column + 0.5f) * getCellWidth();
    }

    private float getCenterY(int row) {
        return getPaddingTop() + (row + 0.5f) * getCellHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Colours are fixed here and only view mode 2, the library's wrong state, turns red. The
        // library uses its configurable normal, correct and wrong state colours.
        int color = viewMode == 2 ? COLOR_WRONG : COLOR_NORMAL;
        dotPaint.setColor(color);
        pathPaint.setColor(color);
        pathPaint.setStrokeWidth(pathWidth > 0 ? pathWidth : DEFAULT_PATH_WIDTH);

        if (!inStealthMode && !pattern.isEmpty()) {
            Dot previous = null;
            for (Dot dot : pattern) {
                if (previous != null) {
                    canvas.drawLine(getCenterX(previous.getColumn()), getCenterY(previous.getRow()),
                            getCenterX(dot.getColumn()), getCenterY(dot.getRow()), pathPaint);
                }
                previous = dot;
            }
            if (drawing && previous != null) {
                canvas.drawLine(getCenterX(previous.getColumn()), getCenterY(previous.getRow()),
                        fingerX, fingerY, pathPaint);
            }
        }

        float normalRadius = (dotNormalSize > 0 ? dotNormalSize : DEFAULT_DOT_NORMAL_SIZE) / 2f;
        float selectedRadius = (dotSelectedSize > 0 ? dotSelectedSize : DEFAULT_DOT_SELECTED_SIZE) / 2f;
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                boolean isSelected = selected[row][column];
                canvas.drawCircle(getCenterX(column), getCenterY(row),
                        isSelected ? selectedRadius : normalRadius, dotPaint);
            }
        }
    }
}
