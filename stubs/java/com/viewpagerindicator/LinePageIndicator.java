/*
 * Stand-in for ViewPagerIndicator's LinePageIndicator (com.viewpagerindicator), which no registry
 * serves for an androidx ViewPager. Written from XmlFeedFragment's calls: it draws one line per
 * page of the pager, the current one in the selected color, and passes page changes on.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Unlike the library's LinePageIndicator, this stub does not handle touch to drag between pages
 * and does not override onMeasure.
 */
public class LinePageIndicator extends View implements PageIndicator {

    private final Paint _selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float _lineWidth;
    private final float _gapWidth;
    private ViewPager _viewPager;
    private ViewPager.OnPageChangeListener _listener;
    private int _currentPage;

    public LinePageIndicator(Context context) {
        this(context, null);
    }

    public LinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        _lineWidth = 12 * density;
        _gapWidth = 4 * density;
        float strokeWidth = 3 * density;
        _selectedPaint.setStrokeWidth(strokeWidth);
        _unselectedPaint.setStrokeWidth(strokeWidth);
        setSelectedColor(Color.WHITE);
        setUnselectedColor(Color.GRAY);
    }

    public void setSelectedColor(int color) {
        _selectedPaint.setColor(color);
        invalidate();
    }

    public void setUnselectedColor(int color) {
        _unselectedPaint.setColor(color);
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Unlike the library, which throws IllegalStateException when the pager has no adapter,
        // this stub accepts one and draws nothing until the adapter has pages.
        if (_viewPager != null) {
            _viewPager.removeOnPageChangeListener(this);
        }
        _viewPager = view;
        _viewPager.addOnPageChangeListener(this);
        _currentPage = view.getCurrentItem();
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        _listener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        if (_viewPager != null) {
            _currentPage = _viewPager.getCurrentItem();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        PagerAdapter adapter = _viewPager != null ? _viewPager.getAdapter() : null;
        int count = adapter != null ? adapter.getCount() : 0;
        if (count == 0) {
            return;
        }
        // The lines are centered as a group, and shrink when they would not fit.
        float available = getWidth() - getPaddingLeft() - getPaddingRight();
        // Unlike the library, whose lines keep their set width, this stub narrows them to fit.
        float lineWidth = Math.min(_lineWidth, (available - (count - 1) * _gapWidth) / count);
        float total = count * lineWidth + (count - 1) * _gapWidth;
        float x = getPaddingLeft() + (available - total) / 2;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawLine(x, y, x + lineWidth, y, i == _currentPage ? _selectedPaint : _unselectedPaint);
            x += lineWidth + _gapWidth;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (_listener != null) {
            _listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        _currentPage = position;
        invalidate();
        if (_listener != null) {
            _listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (_listener != null) {
            _listener.onPageScrollStateChanged(state);
        }
    }
}
