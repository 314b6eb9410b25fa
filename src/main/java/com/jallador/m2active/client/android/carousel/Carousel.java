/*
 * Presents child components as swipeable pages in a ViewPager, with a row of dot indicators laid
 * over the bottom, and is driven by the property names registered in register(). With wraparound
 * on and more than one page, the adapter holds a clone of the last page at index 0 and a clone of
 * the first page at the end, so real page k (1-based) sits at adapter index k. addChild,
 * removeChild and the wraparound setter keep those clones in step. CarouselPager decides for each
 * gesture whether a horizontal swipe or a touch-handling child gets the events. PageChangeListener
 * maps pager positions back to real pages, updating the indicator and calling notifyPageChanged.
 */
package com.jallador.m2active.client.android.carousel;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jallador.m2active.logging.AppLogger;
import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.android.carousel.layout.LayoutBatch;
import com.jallador.m2active.client.android.carousel.widget.CloneView;
import com.jallador.m2active.client.core.BridgeModule;
import com.jallador.m2active.client.common.ResourceManager;

import java.util.ArrayList;
import java.util.Iterator;

/* A carousel displays several pages of views and allows the user to flick between them */
public class Carousel extends Container {

    /**
     * Holds every page in pager order, including the two wraparound clones when they are present,
     * so its count can exceed the number of children.
     */
    PageAdapter adapter; /* Pages of views */
    /**
     * Kept in the units passed to toPixels, so getProperty returns the value as it was set rather
     * than in pixels.
     */
    private double pageMargin; /* Margin between pages */

    CarouselPager pager; /* The view pager to allow users to swipe left/right */
    private LinearLayout indicatorLayout; /* Page indicator icons */
    /**
     * Shared by all carousels; createView reloads them from resources, and createIndicator
     * replaces them with ovals if the images cannot be read.
     */
    private static Drawable opaqueIndicator, translucentIndicator;
    /**
     * The 1-based number of the page last reported by notifyPageChanged, returned for
     * pageSelected.
     */
    private int currentPage; /* Current page */
    /**
     * Index of the indicator currently drawn opaque; selectIndicator does nothing when asked for
     * this index.
     */
    private int selectedIndicator;
    private boolean showIndicator; /* Whether to show page indicator icons */

    /**
     * Set by CarouselPager on an orientation change and cleared in its onSizeChanged; while it is
     * set, PageChangeListener reports no page changes.
     */
    boolean relayoutNeeded;
    boolean wraparound; /* Whether to display wrap around pages */

    private a.a.a.b.g carouselListener = null;

    public static final void register() {
        registerClass("Carousel", Carousel.class);
        setSuperClass("ContainerView");
        registerProperty("wraparound");
        registerProperty("interPageMargin");
        registerProperty("showPageIndicator");
        registerProperty("pageSelected");
        registerProperty("carouselListener");
        finishRegistration();
    }

    /* Creates the layout view */
    @Override
    protected View createView(Context context) {
        // Defaults applied before any property is set; currentPage starts at 1 so that
        // pageSelected reads as the first page before any change is reported.
        wraparound = false;
        showIndicator = true;
        relayoutNeeded = false;
        pageMargin = 10;
        adapter = new PageAdapter();
        currentPage = 1;
        selectedIndicator = 1;

        ResourceManager.getInstance().preload("page_indicator_opaque.326.png");
        ResourceManager.getInstance().preload("page_indicator_translucent.326.png");
        opaqueIndicator = ResourceManager.getInstance().getDrawable("page_indicator_opaque.326.png");
        translucentIndicator = ResourceManager.getInstance().getDrawable("page_indicator_translucent.326.png");

        pager = new CarouselPager(context, this);
        pager.setFadingEdgeLength(0);
        // The margin is converted to pixels each time it is applied, while the raw value stays in
        // pageMargin.
        pager.setPageMargin(toPixels(pageMargin));
        pager.setAdapter(adapter);

        pager.setOnPageChangeListener(new PageChangeListener(this));

        indicatorLayout = new LinearLayout(context);
        indicatorLayout.setOrientation(LinearLayout.HORIZONTAL);

        // The pager fills a RelativeLayout and the indicator row sits over it, centred at the
        // bottom with a 10 pixel margin.
        RelativeLayout layout = new RelativeLayout(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.bottomMargin = 10;
        layout.addView(pager);
        layout.addView(indicatorLayout, params);

        return layout;
    }

    @Override
    protected String getTypeName() {
        return "Carousel";
    }
    
    @Override
    protected boolean setCallbackProperty(String property, a.a.a.b.c value) {
        // Still accepted, but a deprecation pointing to carouselListener is logged before the
        // callback goes to the superclass.
        if ("pageChanged" == property) {
            AppLogger.deprecated("pageChanged", AppLogger.Kinds.callbackKind, "carouselListener");
        }
        return super.setCallbackProperty(property, value);
    }
    
    @Override
    protected boolean setNumberProperty(String property, double value) {
    if ("interPageMargin" == property) {
        pageMargin = value;
        pager.setPageMargin(toPixels(value));
        return true;
    } else if ("pageSelected" == property) {
        // pageSelected is 1-based. Without wraparound, or with a single page, it is shifted down
        // by one to the adapter index, so 3 becomes 2. With wraparound, real page k already sits
        // at index k, so the value is used as it is, except that a value equal to the adapter
        // count is moved back by two: with 3 real pages (count 5), a value of 5 goes to index 3.
        int page = (int) value;
        if (!wraparound || adapter.getCount() == 1)
            page--;
        else if (wraparound && page == adapter.getCount())
            page -= 2;
        pager.setCurrentItem(page);
        return true;
    } else {
        return super.setNumberProperty(property, value);
    }
    }
    
    @Override
    protected boolean setBooleanProperty(String property, boolean value) {
    if ("wraparound" == property) {
        // Only a real change is acted on, so setting the same value twice never adds a second pair
        // of clones.
        if (wraparound != value) {
            wraparound = value;
            // With one page there are no clones to add or remove; addChild builds them once a
            // second page arrives. The current index moves by one so the same real page stays
            // shown: index 1 with clones is index 0 without them.
            if (adapter.getCount() > 1) {
                int i = pager.getCurrentItem();
                if (value) {
                    addWrapPages();
                    pager.setCurrentItem(i + 1);
                } else {
                    removeWrapPages();
                    pager.setCurrentItem(i - 1);
                }
            }
        }
    } else if ("showPageIndicator" == property) {
        if (value) {
            indicatorLayout.setVisibility(View.VISIBLE);
        } else {
            indicatorLayout.setVisibility(View.GONE);
        }
        showIndicator = value;
    } else {
        return super.setBooleanProperty(property, value);
    }
    return true;
    }
    
    @Override
    protected boolean setObjectProperty(String property, Object value) {
        if ("carouselListener" == property) {
            // The cast throws ClassCastException for a value of any other type.
            this.carouselListener = (a.a.a.b.g) value;
        } else {
            return super.setObjectProperty(property, value);
        }
        return true;
    }
    
    @Override
    protected Object getProperty(String property) {
    if ("pageSelected" == property) {
        // Returned as a double, matching the number type that setNumberProperty takes.
        return (double)currentPage;
    } else if ("interPageMargin" == property) {
        return pageMargin;
    } else if ("subViews" == property) {
        // Null rather than an empty collection when there are no pages.
        if (adapter.getCount() == 0) {
            return null;
        } else {
            a.a.a.b.h pages = new a.a.a.b.h();
            // offset numbers the real pages from 1. With wraparound and more than one page, the
            // clones at both ends are skipped: for an adapter count of 5, i runs from 1 to 3
            // alongside offsets 1 to 3.
            int offset = 1;
            int max = adapter.getCount();
            int i = 0;
            if (wraparound && adapter.getCount() > 1) {
                i++; max--;
            }
            for (; i < max; i++, offset++)
                pages.a(Double.valueOf(offset), adapter.getPage(i));
            return pages;
        }
    } else if ("showPageIndicator" == property) {
        return Boolean.valueOf(showIndicator);
    } else if ("wraparound" == property) {
        return Boolean.valueOf(wraparound);
    } else if ("carouselListener" == property) {
        return carouselListener;
    } else {
        return super.getProperty(property);
    }
    }

    /* Called to notify the listener that the page has changed */
    public void notifyPageChanged(int page) {
        // Stores the 0-based real page as a 1-based number. A set carouselListener takes
        // precedence; otherwise the pageChanged callback found on this carousel receives the
        // number.
        currentPage = page + 1;
        if (carouselListener != null)
            callListener(carouselListener, "pageChanged", new Object[]{this, Double.valueOf(currentPage)});
        else
            invokeCallback(findCallback(this, "pageChanged"), Double.valueOf(currentPage));
    }

    /* Adds the component as a page of the carousel */
    @Override
    public void addChild(Component component) {
        if (component instanceof Container) {
            ((Container)component).prepareForPaging();
        }
        // In build modes 0 and 1, the component is initialized inside a layout batch on this
        // carousel, and that batch is committed once the page has been placed.
        if (buildMode == 0 || buildMode == 1) {
            LayoutBatch.getInstance().begin(this, component);
            component.initialize();
        }

        // A component may have only one parent; this check comes before any indicator or page is
        // added, so a rejected child adds neither.
        if (component.parent != null) {
            throw new RuntimeException("Double parented view");
        }
        component.parent = this;

        // Every child gets one indicator, so the number of indicators equals the number of real
        // pages.
        indicatorLayout.addView(createIndicator());
        // size and offset are read before the new page goes in.
        int size = adapter.getCount();
        int offset = pager.getCurrentItem();
        // Without wraparound the page is appended; when it is the second page, the pager is set to
        // the first page and that page's indicator is selected.
        if (!wraparound) {
            adapter.addPage(component);
            if (size == 1) {
                pager.setCurrentItem(0);
                selectIndicator(0);
            }
        } else if (size == 0) { // set as page 0 of empty adapter
            adapter.addPage(component);
            pager.setCurrentItem(0);
            selectIndicator(0);
        } else if (size == 1) {
            // The second page makes wraparound take effect: after it is added the clones are
            // built, giving [B', A, B, A'], and index 1 shows the first real page.
            adapter.addPage(component);
            addWrapPages();
            pager.setCurrentItem(1);
        } else if (size > 1) {
            // With clones present, the new page goes just before the trailing clone. The leading
            // clone must now mirror this new last page, so its view is replaced: real A, B, C go
            // from [C', A, B, C, A'] to [D', A, B, C, D, A']. The saved index is set again
            // afterwards.
            adapter.insertPage(adapter.getCount() - 1, component);
            CloneView newPage = new CloneView(M2ActiveClient.appContext, component.getContentView());
            adapter.getPage(0).cloneView = newPage;
            pager.setCurrentItem(offset); // reset
        }
        if (buildMode == 0 || buildMode == 1) {
            LayoutBatch.getInstance().commit(this);
        }

        // The component joins children only after the pager and the indicators already show it.
        children.add(component);
    }

    private void addWrapPages() {
        // Expects at least two real pages and no clones yet. The last real page is cloned to index
        // 0 and the first to the end, so swiping past either edge shows the opposite end: A, B
        // becomes [B', A, B, A'].
        View firstPage = adapter.getPage(0).getContentView();
        View lastPage = adapter.getPage(adapter.getCount() - 1).getContentView();
        CloneView lastWrapperView = new CloneView(M2ActiveClient.appContext, lastPage);
        // note the order (gets put in first position)
        CloneView firstWrapperView = new CloneView(M2ActiveClient.appContext, firstPage);

        ClonePage lastWrapperPage = new ClonePage();
        lastWrapperPage.cloneView = lastWrapperView;

        ClonePage firstWrapperPage = new ClonePage();
        firstWrapperPage.cloneView = firstWrapperView;

        adapter.insertPage(0, lastWrapperPage);
        adapter.addPage(firstWrapperPage);
    }

    private void removeWrapPages() {
        // Assumes there are clones at both ends, and removes whatever sits at index 0 and at the
        // last index.
        Component topClone = adapter.getPage(0);
        Component bottomClone = adapter.getPage(adapter.getCount() - 1);

        adapter.removePage(topClone);
        adapter.removePage(bottomClone);
    }

    @Override
    public void removeAllChildren() {
        // Walks every real page, not only the views ViewPager keeps attached near the current
        // one. It goes backwards because each removal shrinks the list. fake=true bypasses the
        // last-page guard.
        for (int ii = children.size() - 1; ii >= 0; ii--) {
            Component child = children.get(ii);
            removeChild(child, true);
        }
    }

    @Override
    public void removeChild(Component component, boolean fake) {
        // fake skips this guard, which lets removeAllChildren empty the carousel.
        if (adapter.getCount() == 1 && !fake) {
            throw new UnsupportedOperationException("The unique view of the Carousel is trying to be removed. "+
                    "Carousel never must have less than 1 view.");
        }

        // The index in the adapter, counting the leading clone; it is -1 when the component is not
        // a page.
        int offset = adapter.pages.indexOf(component);
        if (wraparound && -1 != offset) {
            // With wraparound, a count of 4 means two real pages, and only one will be left, so
            // the clones are dropped. With more pages, removing the first real page makes the
            // trailing clone mirror index 2, the page that becomes first. Removing the last real
            // page makes the leading clone mirror index count-3, the page that becomes last.
            if (adapter.getCount() == 4) {
                removeWrapPages();
            } else if (adapter.getCount() > 4) {
                if (1 == offset) {
                    adapter.getPage(adapter.getCount() - 1).cloneView = new CloneView(
                            M2ActiveClient.appContext, adapter.getPage(2).getContentView());
                } else if (adapter.getCount() - 2 == offset) {
                    adapter.getPage(0).cloneView = new CloneView(
                            M2ActiveClient.appContext, adapter.getPage(adapter.getCount() - 3).getContentView());
                }
            }
        }
        // The index is read before the removal so it can be set again or stepped back.
        int current = pager.getCurrentItem();
        adapter.removePage(component);
        // The indicators differ only in their drawable, so dropping the last one keeps the count
        // right whichever page was removed.
        removeLastIndicator();
        // With one page left, it is shown, reported as page 1 and its indicator selected. If the
        // removed page was the one shown, the pager steps back by one; otherwise the old index is
        // set again.
        if (adapter.getCount() == 1) {
            pager.setCurrentItem(0);
            notifyPageChanged(0);
            selectIndicator(0);
        } else if (adapter.getCount() > 1 && offset > 0 && offset == current) {
            pager.setCurrentItem(current - 1);
        } else {
            pager.setCurrentItem(current); // reset
        }

        // The superclass removal runs last, after the pager no longer holds the page.
        super.removeChild(component, fake);
    }

    /* Pager to swipe between children */
    class CarouselPager extends ViewPager {

        /**
         * Coordinates of the down event; move deltas are always measured from here, not from the
         * previous move.
         */
        private float lastX, lastY;
        private Component host = null;
        private long downTime = 0;
        private boolean scrolling = false;
        /**
         * gestureDecided becomes true once a move is fast enough to count as a fling. Until then,
         * moves only decide whether a touch-handling child keeps the gesture.
         */
        private boolean gestureDecided = false;
        /**
         * True when the down point lands on a component that handles touch.
         */
        private boolean childConsumesTouch = false;
        private int orientation = 0;

        /**
         * Vertical movement has to pass twice the paging slop before the parent is kept from
         * intercepting.
         */
        private final int touchSlop, slop, doubleSlop;
        /**
         * The fling thresholds are twice the system values, in pixels per second.
         */
        private final int minFling, maxFling;

        public CarouselPager(Context context, Component component) {
            super(context);
            host = component;
            touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(getContext()));
            slop = touchSlop;
            doubleSlop = slop * 2;
            minFling = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity() * 2;
            maxFling = ViewConfiguration.get(getContext()).getScaledMaximumFlingVelocity() * 2;

            // Stored so that onConfigurationChanged can tell a rotation apart from other
            // configuration changes.
            orientation = M2ActiveClient.getInstance().getOrientation();
        }

        /**
         * Walks down from the page, testing raw event coordinates against screen bounds read as
         * left, top, right, bottom. Only the first child that contains the point is followed, and
         * a component or descendant that handles touch on that path gives true.
         */
        private boolean acceptsTouch(Component component, float x, float y) {
            if (component != null) {
                if (component.handlesTouch())
                    return true;
                if (component.children != null && !children.isEmpty()) {
                    for (Object child : component.children) {
                        Component subcomp = (Component) child;
                        int[] bounds = subcomp.getScreenBounds();
                        if (bounds[0] <= x && bounds[1] <= y && bounds[2] > x && bounds[3] > y) {
                            return subcomp.handlesTouch() || acceptsTouch(subcomp, x, y);
                        }
                    }
                }
            }
            return false;
        }
        
	    /**
	     * Checks every child whose hit rectangle holds the point, from the topmost down, and
	     * returns false as soon as a hit view's component has touch disabled. Each ViewGroup child
	     * gets a copy of the event moved into its own coordinates, with the parent's vertical
	     * scroll added, and the copy is recycled after the recursive check. The root's own
	     * component is not checked.
	     */
	    private boolean acceptsTouchEvent(MotionEvent event, ViewGroup parent, ViewGroup root) {
        float x = event.getX(), y = event.getY();
        if (root != parent) {
        	// A view without a component makes the lookup throw NullPointerException, which is
        	// treated as no restriction.
        	try {
        		if (!ComponentLookup.fromView(parent).isTouchEnabled())
        			return false;
        	} catch (NullPointerException e) {}
        }
        for (int index = parent.getChildCount() - 1; index >= 0; index--) {
            View child = parent.getChildAt(index);
            Rect c = new Rect();
            child.getHitRect(c);
            if (c.contains((int)(x), (int)(y) + parent.getScrollY())) {
                if (child instanceof ViewGroup) {
                    MotionEvent childEvent = MotionEvent.obtain(event);
                    childEvent.offsetLocation(-child.getLeft(), parent.getScrollY() - child.getTop());
                    boolean accepted = acceptsTouchEvent(childEvent, (ViewGroup) child, root);
                    childEvent.recycle();
                	if (!accepted)
                		return false;
                } else {
                	Component comp = null;
                	try {
                		comp = ComponentLookup.fromView(child);
                	} catch (NullPointerException e) {}
                	if (comp != null && !comp.isTouchEnabled())
                		return false;
                }
            }
        }
        return true;
	    }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {           
       	 // With passthrough on, the pager declines a down event when every component under it
       	 // accepts touch, so it receives none of the rest of that gesture. A page that is a single
       	 // view declines every event if its component passes touches through.
       	 if (touchPassthrough) {
       		 Component page = adapter.getPage(pager.getCurrentItem());
       		 if (page != null) {
       			 View pageView = page.getContentView();
       			 if (pageView instanceof ViewGroup) {
       				if (event.getAction() == MotionEvent.ACTION_DOWN && acceptsTouchEvent(event, (ViewGroup) pageView, (ViewGroup) pageView))
       					 return false;
       			 } else if (ComponentLookup.fromView(pageView).touchPassthrough) {
       				 return false;
       			 }	 
       		 }
       	 }
       	 
            switch (event.getAction()) {
                // A new gesture resets all of the gesture state.
                case MotionEvent.ACTION_DOWN: {
                    lastX = event.getX();
                    lastY = event.getY();
                    downTime = System.currentTimeMillis();
                    childConsumesTouch = acceptsTouch(adapter.getPage(pager.getCurrentItem()), event.getRawX(), event.getRawY());
                    scrolling = false;
                    gestureDecided = false;
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    scrolling = false;
                    childConsumesTouch = false;
                    gestureDecided = false;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    float moveX = event.getX();
                    float yDelta = Math.abs(event.getY() - lastY);
                    float xDelta = Math.abs(moveX - lastX);
                    long time = System.currentTimeMillis();
                    if (!gestureDecided) {
                        // Speed is the delta divided by the seconds since the down event: 300
                        // pixels in 0.1 s is 3000 px/s, and it counts as a fling if that lies
                        // between the doubled limits on either axis. With zero elapsed time, the
                        // division gives infinity or NaN, which fails the upper check, so the move
                        // counts as a press.
                        double duration = (double) (time - downTime) / 1000.0;
                        if ((xDelta / duration > minFling && xDelta / duration < maxFling)
                                || (yDelta / duration > minFling && yDelta / duration < maxFling)) {
                            gestureDecided = true; // Fling
                            break;
                        } else {
                            // A slow move over a touch-handling child keeps the parent from
                            // intercepting. Every undecided move ends here, so the slop check
                            // below runs only once a fling has been seen.
                            if (childConsumesTouch) {
                                getParent().requestDisallowInterceptTouchEvent(true);
                            }
                            break; // Press
                        }
                    }
                    // Past the slop, movement that is mainly horizontal starts pager scrolling;
                    // either way, the parent may no longer intercept.
                    if (!scrolling && (xDelta > slop || yDelta > doubleSlop)) {
                        if (xDelta >= yDelta) {
                            scrolling = true;
                        }
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    break;
                }
            }
            return super.dispatchTouchEvent(event);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // While the pager scrolls and no child has claimed the touch, moves are taken from the
            // children; other moves fall through to the default.
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    if (scrolling && !childConsumesTouch) {
                        return true;
                    }
                default:
                    return super.onInterceptTouchEvent(event);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE: {
                    // Scroll moves still reach ViewPager for paging, but the event is always
                    // reported as handled.
                    if (scrolling && !childConsumesTouch) {
                        super.onTouchEvent(event);
                        return true;
                    }
                }
                default:
                    return super.onTouchEvent(event);
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // After a rotation, the pager jumps to index 0 and back without animation so that the
            // pages are laid out again at the new size; PageChangeListener ignores those
            // selections because relayoutNeeded is still set.
            if (relayoutNeeded) {
                int page = getCurrentItem();
                setCurrentItem(0, false);
                setCurrentItem(page, false);
                relayoutNeeded = false;
            }
        }

        @Override
        protected void onConfigurationChanged(Configuration newConfiguration) {
            // Only an orientation change flags a relayout; onSizeChanged carries it out.
            if (orientation != newConfiguration.orientation) {
                orientation = newConfiguration.orientation;
                relayoutNeeded = true;
            }
        }
    }

    /**
     * Sizes the icon to the larger of the two bitmaps. If either image cannot be read, both shared
     * drawables become grey ovals, the lighter one for the selected page, 1 dp across. Margins of
     * half the width on each side leave one icon width between icons. New indicators start
     * translucent.
     */
    private ImageView createIndicator() {
        ImageView imageView = new ImageView(M2ActiveClient.appContext);
        int width;
        int height;
        try {
            Bitmap opaque = ResourceManager.getInstance().getImage("page_indicator_opaque.326.png").getBitmap();
            Bitmap translucent = ResourceManager.getInstance().getImage("page_indicator_translucent.326.png").getBitmap();
            width = Math.max(opaque.getWidth(), translucent.getWidth());
            height = Math.max(opaque.getHeight(), translucent.getHeight());
        } catch(Exception exception) {
            translucentIndicator = new ShapeDrawable(new OvalShape());
            ((ShapeDrawable)translucentIndicator).getPaint().setColor(0xff808080);
            opaqueIndicator = new ShapeDrawable(new OvalShape());
            ((ShapeDrawable)opaqueIndicator).getPaint().setColor(0xffeeeeee);
            width = BridgeModule.dpToPx(1.0);
            height = BridgeModule.dpToPx(1.0);
        }
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(width, height);
        iconParams.leftMargin = width / 2;
        iconParams.rightMargin = width / 2;

        imageView.setLayoutParams(iconParams);
        imageView.setBackgroundDrawable(translucentIndicator);
        return imageView;
    }

    private void removeLastIndicator() {
        indicatorLayout.removeViewAt(indicatorLayout.getChildCount() - 1);
    }

    void selectIndicator(int index) {
        // Out-of-range indexes and the index already selected are ignored. The old indicator is
        // reset only when it exists, since selectedIndicator starts at 1 and may lie beyond the
        // row.
        if (index >= 0 && index < indicatorLayout.getChildCount() && index != selectedIndicator) {
            indicatorLayout.getChildAt(index).setBackgroundDrawable(opaqueIndicator);
            if( indicatorLayout.getChildAt(selectedIndicator) != null)
                indicatorLayout.getChildAt(selectedIndicator).setBackgroundDrawable(translucentIndicator);
            selectedIndicator = index;
            indicatorLayout.invalidate();
        }
    }

    /**
     * Lets the adapter be iterated page by page, clones included, through PageAdapterIterator.
     */
    private interface PageIterable extends Iterable { }
    /* Page adapter to present the carousel children components in the view pager */
    class PageAdapter extends PagerAdapter implements PageIterable {

        /**
         * A raw list of Component pages in pager order.
         */
        private final ArrayList pages;

        public PageAdapter() {
            pages = new ArrayList();
        }

        /**
         * Every change calls notifyDataSetChanged, which makes the pager ask getItemPosition where
         * each existing view now sits.
         */
        public void addPage(Component component) {
            pages.add(component);
            notifyDataSetChanged();
        }
        
        public void insertPage(int index, Component component) {
            pages.add(index, component);
            notifyDataSetChanged();
        }

        /**
         * Removes the first entry equal to the component.
         */
        public void removePage(Component component) {
            pages.remove(component);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Tells the pager where each page view now sits after an insertion or removal; a view
            // that no page shows any more, such as a replaced clone, is dropped.
            for (int position = 0; position < pages.size(); position++) {
                if (((Component) pages.get(position)).getContentView() == object)
                    return position;
            }
            return POSITION_NONE;
        }

        public Component getPage(int position) {
            // Gives null past the end rather than throwing, which the touch code relies on when
            // the carousel is empty.
            return position < pages.size() ? (Component)pages.get(position) : null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The page's own content view is the item key, matched by identity in
            // isViewFromObject. If the view already has a parent, addView throws
            // IllegalStateException; that is ignored and the view is returned anyway.
            View view = ((Component)pages.get(position)).getContentView();
            try {
                container.addView(view);
            } catch (IllegalStateException e) {
                // do nothing
            }
            return view;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager)container).removeView((View)object);
        }

        @Override
        public boolean isViewFromObject(View container, Object object) {
            return container == object;
        }

        @Override
        public Iterator iterator() {
            return new PageAdapterIterator(this);
        }
    }
}
