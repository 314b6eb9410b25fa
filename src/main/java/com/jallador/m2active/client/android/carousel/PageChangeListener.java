/*
 * Turns ViewPager events into carousel page changes. onPageSelected skips the clone positions and
 * any pending relayout, converts the adapter index to a 0-based real page, then updates the
 * indicator and notifies. In wraparound mode, a ScrollResetTask is posted 50 ms after scrolling
 * stops.
 */
package com.jallador.m2active.client.android.carousel;

import android.support.v4.view.ViewPager;

import com.jallador.m2active.client.android.M2ActiveClient;

class PageChangeListener implements ViewPager.OnPageChangeListener {

    final Carousel carousel;

    PageChangeListener(Carousel carousel) {
        this.carousel = carousel;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (carousel.wraparound && state == ViewPager.SCROLL_STATE_IDLE) {
            ScrollResetTask task = new ScrollResetTask(this);
            M2ActiveClient.mainHandler.postDelayed(task, 50);
        }
    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        if (!carousel.wraparound || (carousel.wraparound && position != 0 && carousel.adapter.getCount() - 1 != position)) {
            if (!carousel.relayoutNeeded) {
                int page = position;
                // With clones, adapter index k is real page k-1 counted from 0: with count 5,
                // position 3 gives page 2, which is reported as 3.
                if (carousel.wraparound && carousel.adapter.getCount() > 1) {
                    if (position == 0) page = carousel.adapter.getCount() - 2;
                    else if (carousel.adapter.getCount() - 1 == position) page = 1;
                    else page--;
                }
                carousel.selectIndicator(page);
                carousel.notifyPageChanged(page);
            }
        }
    }
}
