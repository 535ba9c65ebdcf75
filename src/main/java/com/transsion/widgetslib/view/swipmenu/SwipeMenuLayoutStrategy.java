/*
 * Abstract base for swipe-menu layout that keeps the menu view and direction fixed at
 * construction, plus a screen width supplied later, and answers the menu item count and total menu
 * width by asking the menu view on each call. The abstract methods carry all direction-specific
 * geometry: fling distance, the visible menu rectangle, item, menu and content placement, offset
 * updates and reset.
 */
package com.transsion.widgetslib.view.swipmenu;

import android.graphics.Rect;
import android.view.MotionEvent;

import swipe.SwipeMenuView;
import swipe.SwipeViewHolder;

/**
 * Subclasses decide swipe distance, menu rectangle and item layout. This base only holds the
 * screen width, and the menu view and direction it is made with, for them to read.
 */
abstract class SwipeMenuLayoutStrategy {

    // 滑动方向
    private int direction;

    /**
     * menuView must be non-null for getMenuItemCount and getMenuWidth to work, since both
     * dereference it on every call.
     */
    SwipeMenuLayoutStrategy(SwipeMenuView menuView, int direction) {
        this.menuView = menuView;
        this.direction = direction;
    }

    // 计算移动距离
    abstract int computeSwipeDistance(int position, float velocityX, MotionEvent e, boolean isOpen);

    // 计算菜单该显示的区域
    abstract Rect computeSwipeRect(int position, float fraction, int mMaxScroller, boolean isOpen,
            int menuViewWidth);

    // 是否允许侧滑
    public abstract boolean isSwipeAllowed(int position);


    public abstract void layoutItemsStart(SwipeViewHolder viewHolder, int menuViewWidth,
            int effectOffset);

    public abstract void layoutItemsEnd(SwipeViewHolder viewHolder, int menuViewWidth,
            int mEffectOffset);

    public abstract void layoutMenuBounds(SwipeViewHolder viewHolder, int startX, int w_child, int h_child,
            int menuViewWidth, int mEffectOffset);

    public abstract void layoutContentBounds(SwipeViewHolder viewHolder, int startX, int w_child, int h_child,
            int menuViewWidth, int mEffectOffset);

    public abstract void updateSwipeOffset(SwipeViewHolder viewHolder, int mEffectOffset, int mMaxScroller,
            int x);

    public abstract void resetItemState(SwipeViewHolder holder, int menuViewWidth, int mEffectOffset);


    // 菜单项的数量
    public int getMenuItemCount() {
        return menuView.getMenuItems().size();
    }

    /**
     * Stays 0 until setScreenWidth is called, because nothing in this class derives it, so
     * subclasses reading it earlier get 0.
     */
    private int screenWidth;


    private SwipeMenuView menuView;

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public SwipeMenuView getMenuView() {
        return menuView;
    }

    /**
     * Not cached here: each call asks the menu view for its total width again.
     */
    public int getMenuWidth(){
        return this.menuView.getMenuTotalWidth();
    }

    public int getDirection() {
        return direction;
    }
}
