/*
 * Shows script-supplied pages in a swipeable ViewPager. Setting the dataSource property looks up
 * up to four callbacks on that object; the adapter asks carouselNumberOfPages for the count and
 * caches it until reload. Each page is built by carouselPageAtIndex, which may reuse a page from
 * the pool. Pages removed by the pager go back to the pool and carouselDidCachePage is told.
 * pageIndexes maps each live page to its zero-based position and is used both to pass lifecycle
 * calls on to the pages and to find the active element.
 */
package com.jallador.m2active.client.custom;

import script.engine.runtime.api.CallContext;
import script.engine.runtime.api.JsFunction;
import script.engine.runtime.api.JsObject;
import script.engine.runtime.api.NativeFunction;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jallador.m2active.client.android.carousel.Component;
import com.jallador.m2active.client.android.carousel.MethodInvoker;
import com.jallador.m2active.client.android.carousel.ViewElement;

import java.util.HashMap;
import java.util.Stack;

public class Carousel2 extends Component {
	static {
		registerClass("Carousel2", Carousel2.class);
		registerFunction("reload", new Reload());

		registerProperty("dataSource");
		finishRegistration();
	}
	
	private ViewPager pager;
	private CarouselAdapter adapter;
	private CarouselPageListener pageListener;
	
	// page pooling
	private Stack<Component> pagePool = new Stack<Component>();
	private HashMap<Component, Integer> pageIndexes = new HashMap<Component, Integer>();
	
	// callbacks	
	private JsObject dataSource = null;
	private JsFunction numberOfPagesCallback = null, pageAtIndexCallback = null;
	private JsFunction didCachePageCallback = null, pageChangedCallback = null;
	private int pageCount = -1; // cached page count
	
	private class CarouselAdapter extends PagerAdapter {
	    public boolean isViewFromObject(View view, Object object) {
	        // The pager matches pages by object; each page object is the Component whose content
	        // view was added.
	        return ((Component)object).getContentView() == view;
	    }
	
	    public int getCount() {
	    	// The count is asked of the script once and cached until reload sets it back to -1;
	    	// the result must be a number and is truncated, so 3.7 becomes 3.
	    	if (pageCount == -1) {
		    	Double n = (Double)callFunction(dataSource, numberOfPagesCallback, null);
		    	pageCount = n.intValue();
	    	}
	    	return pageCount;
	    }
	    
	    @Override
	    public int getItemPosition(Object object)  {
	    	// After reload, while the count is still -1, every page reports POSITION_NONE, so the
	    	// pager destroys and re-creates all of them; otherwise pages keep their places.
	    	if (pageCount == -1)
	    		return POSITION_NONE;
	    	else
	    		return POSITION_UNCHANGED;
	    }

		public Object instantiateItem(ViewGroup view, int position) {
			Component page;
			if (!pagePool.empty()) 
				page = pagePool.pop();
			else 
				page = null;

			// The script gets the 1-based index and a pooled page or null, and must return the
			// Component to show.
			page = (Component)callFunction(dataSource, pageAtIndexCallback, new Object[]{(double)(position + 1), page});
			addPage(view, page, position);
			return page;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object)   {
			Component page = (Component)object;
			removePage(container, page);

			// Pages are pooled only while the cached count is positive; pages destroyed while the
			// count is -1, as during a reload, are released and dropped.
			if (pageCount > 0) {
				pagePool.push(page);				
				callFunction(dataSource, didCachePageCallback, new Object[]{page});
			}
		}
	}
	
	private class CarouselPageListener extends ViewPager.SimpleOnPageChangeListener {
		@Override
		public void onPageSelected(int page) {
			callFunction(dataSource, pageChangedCallback, new Object[]{(double)(page + 1)});
		}
	}
	
	private static class Reload implements NativeFunction {
        @Override
        public int call(CallContext c, int argumentCount) {
            // Argument 0 is the carousel itself, so exactly one argument is accepted.
            if (1 != argumentCount)
                throw new RuntimeException("No arguments expected");

            Carousel2 carousel = (Carousel2) c.getArgument(0);
            carousel.reload();

            return 0;
        }
    }
	
	public void reload() {
		pageCount = -1;
		if (adapter != null) {
			int position = pager.getCurrentItem();
			// Setting the same adapter again makes the pager drop its pages and rebuild them; the
			// current item is then restored without a scroll animation.
			pager.setAdapter(adapter);
			pager.setCurrentItem(position, false);
			adapter.notifyDataSetChanged();
		} 
	}
	
    @Override
    protected String getTypeName() {
        return Carousel2.class.getSimpleName();
    }
    
    @Override
    protected View createView(Context context) {
    	pager = new ViewPager(context) {
	        @Override
	        public boolean onInterceptTouchEvent(MotionEvent event) {
	            // Once the pager claims a drag, its parent is told not to intercept the rest, so a
	            // swipe inside a scrolling parent stays with the pager.
	            boolean r = super.onInterceptTouchEvent(event);
	            if (r)
	            	getParent().requestDisallowInterceptTouchEvent(true);
	            
	            return r;
	        }
    	};

		adapter = new CarouselAdapter();
    	pager.setAdapter(adapter);

    	pageListener = new CarouselPageListener();
		pager.setOnPageChangeListener(pageListener);
		
        return pager;
    }
    
    private void addPage(ViewGroup parent, Component page, Integer position) {
    	pageIndexes.put(page, position);
    	
    	// initialize page in required state
    	if((alwaysActive) || 
    	   (viewState == 1) || (viewState == 2)) {
    		page.onStart();
    	}

    	parent.addView(page.getContentView());

    	// initialize page in required state
    	if((alwaysActive) ||
    	   (viewState == 2)) {
    		page.onResume();
    	}
    }
    
	private void removePage(ViewGroup parent, Component page) {
		pageIndexes.remove(page);
		
		parent.removeView(page.getContentView());
		page.release();
	}
    
    @Override
    public ViewElement getActiveElement() {
    	Integer currentPageIndex = pager.getCurrentItem();
    	// Linear search for the live page at the current zero-based position; the result is null
    	// when that page isn't instantiated.
    	for (Component page:  pageIndexes.keySet()) {
    		if (currentPageIndex.equals(pageIndexes.get(page)))
    			return page.getActiveElement();
    	}
    	
    	return null;
    }
    
    @Override
	public void onStop() {
		super.onStop();
		    	
		for (Component page: pageIndexes.keySet())
			page.onStop();
	}
    
	@Override
	public void onStart() {
		super.onStart();
		    	
		for (Component page: pageIndexes.keySet())
			page.onStart();
	}
    
	@Override
	public void onResume() {
		super.onResume();
		
		for (Component page: pageIndexes.keySet())
			page.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();

		for (Component page: pageIndexes.keySet())
			page.onPause();
	}
	
	@Override
	protected boolean setProperty(String key, Object value) {
		boolean done = true;
		
		// adapter is created in createView, so dataSource must be set after the view exists; a
		// callback not found on the new object keeps the one stored before.
		if ("dataSource" == key) {
			dataSource = (JsObject)value;			
			Object temp;
			
			temp = MethodInvoker.lookup(dataSource, "carouselNumberOfPages");
			if (temp instanceof JsFunction)
				numberOfPagesCallback = (JsFunction)temp;
			
			temp = MethodInvoker.lookup(dataSource, "carouselPageAtIndex");
			if (temp instanceof JsFunction)
				pageAtIndexCallback = (JsFunction)temp;
			
			temp = MethodInvoker.lookup(dataSource, "carouselDidCachePage");
			if (temp instanceof JsFunction)
				didCachePageCallback = (JsFunction)temp;
			
			temp = MethodInvoker.lookup(dataSource, "carouselPageChanged");
			if (temp instanceof JsFunction)
				pageChangedCallback = (JsFunction)temp;
			
		    // The cached count isn't cleared here, so a changed page count appears only after
		    // reload.
		    adapter.notifyDataSetChanged();			
		}		
		else
			done = super.setProperty(key, value);
		
		return done;
	}

	@Override
	public String toString() {
		return getClass().getName() + "@" + Integer.toHexString(hashCode());
	} 
}
