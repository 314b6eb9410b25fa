/*
 * Moves the pager off a wraparound clone without animation: the trailing clone goes to index 1 and
 * the leading clone to count-2 (with count 5, index 4 goes to 1 and index 0 goes to 3).
 */
package com.jallador.m2active.client.android.carousel;

class ScrollResetTask implements Runnable {

    final PageChangeListener listener;

    ScrollResetTask(PageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        int offset = listener.carousel.pager.getCurrentItem();
        if (offset == listener.carousel.adapter.getCount() - 1)
            listener.carousel.pager.setCurrentItem(1, false);
        else if (offset == 0)
            listener.carousel.pager.setCurrentItem(listener.carousel.adapter.getCount() - 2, false);
    }
}
