package com.jallador.m2active.client.android.carousel;

import java.util.Iterator;

/**
 * Iterates every adapter entry in order, wrap clones included.
 */
class PageAdapterIterator implements Iterator {

    private int index = 0;
    final Carousel.PageAdapter adapter;

    PageAdapterIterator(Carousel.PageAdapter adapter) {
        this.adapter = adapter;
    }
    
    @Override
    public Object next() {
        return nextPage();
    }

    @Override
    public boolean hasNext() {
        return index < adapter.getCount();
    }

    public Component nextPage() {
        // Returns null once exhausted instead of throwing.
        return index < adapter.getCount() ? adapter.getPage(index++) : null;
    }
    
	@Override
	public void remove() {
        // Removes the page next() returned and steps back, so the following page is not skipped.
        adapter.removePage(adapter.getPage(--index));
	}
}
