/*
 * Exposes a table of sections and rows to scripts by adapting a script delegate's callbacks into a
 * ListView adapter. Setting a delegate looks up its callback functions and reloads. ensureLayout
 * caches the section count, the row count per section and which sections have headers, and
 * resolveIndexPath maps each flat list position onto a row and section using that cache. getView
 * asks the delegate for the row or header component, wraps its view in a RowContainer of the
 * resolved height, and first pools rows that carry a reuse identifier when a reload is pending.
 * Those pooled rows, at most five per identifier, are what dequeueTableRow hands to scripts, and
 * lifecycle and visibility changes are forwarded to the rows attached to the list.
 */
package com.jallador.m2active.client.android.carousel;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jallador.m2active.logging.AppLogger;
import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.android.carousel.views.ScrollableRowGroup;
import com.jallador.m2active.client.android.carousel.views.TableListView;
import com.jallador.m2active.client.script.errors.ArgumentCountException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("deprecation")
public class TableView extends Component implements ListAdapter {
	
	private static final String TAG = TableView.class.getSimpleName();

	/**
	 * Registers this custom component.
	 */
	public static final void registerTableView() {
		registerClass("TableView", TableView.class);
		setSuperClass("View");
		registerFunction("dequeueTableRow", new DequeueRowAction());
		registerFunction("reloadTable", new ReloadTableAction());
		registerFunction("scrollToRow", new ScrollToRowAction());
		registerFunction("scrollToTop", new ScrollToTopAction());
		registerFunction("scrollToBottom", new ScrollToBottomAction());
		registerFunction("enablePullToRefresh", new EnablePullToRefreshAction());
		registerFunction("disablePullToRefresh", new DisablePullToRefreshAction());
		registerFunction("indicateRefreshFinished", new RefreshFinishedAction());
		registerFunction("indicateRefreshStarted", new RefreshStartedAction());
		// Of the three bounce properties, setBooleanProperty only logs a warning and getProperty
		// always reports false.
		registerProperty("dataSource");			// deprecated
		registerProperty("rowHeight");
		registerProperty("sectionHeaderHeight");
		registerProperty("bounceEnabled");			// unsupported in the Android runtime
		registerProperty("alwaysBounceHorizontal");	// unsupported in the Android runtime
		registerProperty("alwaysBounceVertical");	// unsupported in the Android runtime
		registerProperty("horizontalScrollbarEnabled");
		registerProperty("verticalScrollbarEnabled");
		registerProperty("scrollPositionListener");
		registerProperty("scrollPosition");
		finishRegistration();
	}

	/**
	 * Script function dequeueTableRow(self, reuseIdentifier) needs exactly two arguments; a pooled
	 * row for the identifier gets its script method prepareForReuse called before it is passed to
	 * the frame, and null is passed when nothing is pooled.
	 */
	private static final class DequeueRowAction implements a.a.a.b.a_2 {
		@Override
		public int a(a.a.a.b.b frame, int argCount) {
			if (argCount != 2) {
				throw new ArgumentCountException(2, argCount, "self, reuseIdentifier");
			}
			TableView table = (TableView) frame.a(0);
			// A null from takeRecycledRow means there is no pool for this identifier, or the pool
			// is empty.
			Component component = table.takeRecycledRow((String) frame.a(1));
			if (component != null) {
				TableView.callMethod(component, "prepareForReuse", null);
				frame.a(component);
			}
			else {
				frame.a(null);
			}
			return 1;
		}
	}

	/**
	 * Accepts one to three arguments, and reload is invoked on the table whatever the count.
	 */
	private static final class ReloadTableAction implements a.a.a.b.a_2 {
		@Override
		public int a(a.a.a.b.b frame, int argCount) {
			if (argCount != 1 && argCount != 2 && argCount != 3) {
				throw new ArgumentCountException(3, argCount, "self, [instantly], [removeFocusedState]");
			}
			((TableView) frame.a(0)).reload(); 
			return 0;
		}
	}

	/**
	 * Needs at least self and row; section defaults to 0 and animated to false when they are
	 * absent.
	 */
	private static final class ScrollToRowAction implements a.a.a.b.a_2 {
		@Override
		public int a(final a.a.a.b.b frame, int argCount) {
			if (argCount < 2) {
				throw new ArgumentCountException(4, argCount, "self, row, [section], [animated]");
			}
			final TableView table = (TableView) frame.a(0);
			// The row is increased by one and the section decreased by one before the call; for
			// example, row 3, section 2 and animated true become scrollToRow(4, 1, true).
			table.scrollToRow((int) ((Double) frame.a(1)).doubleValue() + 1, (argCount >= 3 ? ((Double) frame.a(2)).intValue() - 1 : 0), (argCount == 4 ? ((Boolean) frame.a(3)).booleanValue() : false));
			return 0;
		}
	}

	private static class ScrollToTopAction implements a.a.a.b.a_2 {
		@Override
		public int a(final a.a.a.b.b frame, int argCount) {
			final TableView table = (TableView) frame.a(0);
			if (argCount != 1 && argCount != 2) {
				throw new ArgumentCountException(2, argCount, "self, [animated]");
			}
			// With only self given, the scroll is not animated.
			table.scrollToTop((argCount == 2 ? ((Boolean) frame.a(1)).booleanValue() : false));
			return 0;
		}
	}

	private static class ScrollToBottomAction implements a.a.a.b.a_2 {
		@Override
		public int a(final a.a.a.b.b frame, int argCount) {
			final TableView table = (TableView) frame.a(0);
			if (argCount != 1 && argCount != 2) {
				throw new ArgumentCountException(2, argCount, "self, [animated]");
			}
			table.scrollToBottom((argCount == 2 ? ((Boolean) frame.a(1)).booleanValue() : false));
			return 0;
		}
	}

	/**
	 * Needs self plus three strings, which become the list's pull-to-refresh texts.
	 */
	private static class EnablePullToRefreshAction implements a.a.a.b.a_2 {
		@Override
		public int a(a.a.a.b.b frame, int argCount) {
			if (argCount != 4) {
				throw new ArgumentCountException(4, argCount, "self, initialString, intermediateString, refreshString");
			}
			TableView table = (TableView) frame.a(0);
			// The texts are set on the list before pull-to-refresh is switched on, and the
			// refreshing field's value is what the list receives as the enable flag.
			table.refreshing = true;
			((TableListView) table.getContentView()).setRefreshTexts((String) frame.a(1), (String) frame.a(2), (String) frame.a(3));
			((TableListView) table.getContentView()).setPullToRefreshEnabled(table.refreshing);
			return 0;
		}
	}

	private static class DisablePullToRefreshAction implements a.a.a.b.a_2 {
		@Override
		public int a(a.a.a.b.b frame, int argCount) {
			if (argCount != 1) {
				throw new ArgumentCountException(1, argCount, "self");
			}
			TableView table = (TableView) frame.a(0);
			// refreshing is cleared and the same value turns pull-to-refresh off on the list.
			table.refreshing = false;
			((TableListView) table.getContentView()).setPullToRefreshEnabled(table.refreshing);
			return 0;
		}
	}

	private static class RefreshFinishedAction implements a.a.a.b.a_2 {
		@Override
		public int a(a.a.a.b.b frame, int argCount) {
			if (argCount != 1) {
				throw new ArgumentCountException(1, argCount, "self");
			}
			TableView table = (TableView) frame.a(0);
			((TableListView) table.getContentView()).hideRefreshIndicator();
			return 0;
		}
	}

	private static class RefreshStartedAction implements a.a.a.b.a_2 {
		@Override
		public int a(a.a.a.b.b frame, int argCount) {
			if (argCount != 1) {
				throw new ArgumentCountException(1, argCount, "self");
			}
			TableView table = (TableView) frame.a(0);
			((TableListView) table.getContentView()).showRefreshIndicator();
			return 0;
		}
	}

	/**
	 * The content view is cast to ListView for the layout helper, and the layout cache is filled
	 * before this table is attached as the list's adapter.
	 */
	public TableView() {
		ListView listView = (ListView) getContentView();
		layoutHelper = new TableLayoutHelper(listView);
		ensureLayout();
		listView.setAdapter(this);		
	}
	
	@Override 
	protected View createView(Context context) {
		// Dividers are removed, rows may take focus and descendants get focus after the list; a
		// transparent cache color hint keeps the list from painting a solid background behind rows
		// while scrolling.
		ListView tableView = new TableListView(context, this);
		tableView.setDivider(null);
		tableView.setItemsCanFocus(true);
		tableView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		tableView.setVerticalFadingEdgeEnabled(false);
		tableView.setHorizontalFadingEdgeEnabled(false);
		tableView.setCacheColorHint(Color.TRANSPARENT);
		// The touch and recycler listeners are both given this table.
		tableView.setOnTouchListener(new TableTouchListener(this));
		tableView.setRecyclerListener(new TableRecyclerListener(this));
		return tableView;
	}

	/**
	 * Returns the script class name to use for creating instances of this component.
	 * @return The class name.
	 */
	@Override
	protected String getTypeName() {
		return "TableView";
	}
		
	a.a.a.b.g tableViewDelegate = null;
	/**
	 * True only after a deprecated dataSource key was set; it decides whether callbacks receive
	 * the table as their first argument and whether didSelectRow is looked up.
	 */
	boolean usesDelegate = false;

	/**
	 * Callbacks found on the delegate by setDelegate; each is null when the delegate has no
	 * function of that name.
	 */
	private a.a.a.b.c sectionCountFn = null;
	private a.a.a.b.c rowViewFn = null;
	private a.a.a.b.c rowCountFn = null;
	private a.a.a.b.c rowHeightFn = null;
	private a.a.a.b.c sectionHeaderHeightFn = null;
	private a.a.a.b.c sectionHeaderViewFn = null;

	public boolean refreshing = false;

	/**
	 * Stores the delegate, resolves its six layout callbacks, and also resolves didSelectRow in
	 * the deprecated mode; a null delegate clears all of them, and both paths end in a reload.
	 */
	private void setDelegate(a.a.a.b.g delegate) {
		tableViewDelegate = delegate;
		if (null != tableViewDelegate) {
			Object fn;
			// A function the new delegate lacks is cleared, so none of the old delegate's remains.
			fn = MethodInvoker.lookup(tableViewDelegate, "getViewForRow");
			// The instanceof test turns anything that is not a callable of that type, including
			// null, into null.
			rowViewFn = fn instanceof a.a.a.b.c ? (a.a.a.b.c) fn : null;
			fn = MethodInvoker.lookup(tableViewDelegate, "getNumberOfSections");
			sectionCountFn = fn instanceof a.a.a.b.c ? (a.a.a.b.c) fn : null;
			fn = MethodInvoker.lookup(tableViewDelegate, "getNumberOfRows");
			rowCountFn = fn instanceof a.a.a.b.c ? (a.a.a.b.c) fn : null;
			fn = MethodInvoker.lookup(tableViewDelegate, "heightForRow");
			rowHeightFn = fn instanceof a.a.a.b.c ? (a.a.a.b.c) fn : null;
			fn = MethodInvoker.lookup(tableViewDelegate, "heightForSectionHeader");
			sectionHeaderHeightFn = fn instanceof a.a.a.b.c ? (a.a.a.b.c) fn : null;
			fn = MethodInvoker.lookup(tableViewDelegate, "getViewForSectionHeader");
			sectionHeaderViewFn = fn instanceof a.a.a.b.c ? (a.a.a.b.c) fn : null;
			if (usesDelegate) {
				fn = MethodInvoker.lookup(tableViewDelegate, "didSelectRow");
				didSelectRowFn = fn instanceof a.a.a.b.c ? (a.a.a.b.c) fn : null;
			}
		}
		else {
			didSelectRowFn = null;
			rowViewFn = null;
			sectionCountFn = null;
			rowCountFn = null;
			rowHeightFn = null;
			sectionHeaderHeightFn = null;
			sectionHeaderViewFn = null;
		}
		// reload invalidates the layout cache and notifies observers, so the list asks the new
		// delegate for its counts.
		reload(); 
	}
	
	@Override
	protected boolean setProperty(String key, Object value) {
		boolean result = true;
		if ("dataSource" == key || "dataSourceDelegate" == key) { // deprecated
			AppLogger.deprecated(key, AppLogger.Kinds.propertyKind, "tableViewDelegate and tableViewListener");
			// usesDelegate must be set before setDelegate, because setDelegate reads it to decide
			// on the didSelectRow lookup.
			usesDelegate = true; 
			setDelegate((a.a.a.b.g) value); 
		}
		else if ("tableViewDelegate" == key) {
			usesDelegate = false; 
			setDelegate((a.a.a.b.g) value); 
		}
		else if ("tableViewListener" == key) {
			tableViewListener = (a.a.a.b.g) value;
		}
		else if ("pullToRefreshListener" == key) {
			pullToRefreshListener = (a.a.a.b.g) value;
		}
		else if (key.equals("scrollPositionListener")) { 
			if (null != value) {
				// A non-null listener installs a ScrollPositionForwarder built on this table, and
				// null also removes the list's listener.
				scrollPositionListener = (a.a.a.b.g) value;
				((TableListView) getContentView()).setScrollPositionListener(new ScrollPositionForwarder(this));
			}
			else {
				scrollPositionListener = null;
				((TableListView) getContentView()).setScrollPositionListener(null);
			}
		}
		else {
			result = super.setProperty(key, value);
		}
		return result;
	}
	
	@Override
	protected boolean setIntProperty(String key, int value) {
		boolean result = true;
		// Integer heights are stored as given, with no toPixels conversion, whereas heights from
		// the delegate are converted.
		if ("rowHeight" == key) {
			rowHeight = value;
		}
		else if ("sectionHeaderHeight" == key) {
			sectionHeaderHeight = value;
		}
		else {
			result =  super.setIntProperty(key, value);
		}
		return result;
	}
	
	@Override
	protected boolean setDoubleProperty(String key, double value) {
		boolean result = true;
		// As a double, only -1 is accepted; any other value, such as 44.0, returns false and
		// leaves the stored height unchanged.
		if ("rowHeight" == key) {
			// -1 means autosize (default)
			if (-1.0d == value) {
				rowHeight = -1;
			}
			else {
				result = false;
			}
		}
		else if ("sectionHeaderHeight" == key) {
			// -1 means autosize (default)
			if (-1.0d == value) {
				sectionHeaderHeight = -1;
			}
			else {
				result = false;
			}
		}
		else {
			result = super.setDoubleProperty(key, value);
		}
		return result;
	}

	@Override
	protected boolean setBooleanProperty(String key, boolean value) {		
		boolean result = true;
		if ("bounceEnabled" == key || "alwaysBounceHorizontal" == key || "alwaysBounceVertical" == key) {
			AppLogger.warning(TAG, key + " is unsupported in the Android runtime.");
		}
		else if ("horizontalScrollbarEnabled" == key) {
			getContentView().setHorizontalScrollBarEnabled(value);
		}
		else if ("verticalScrollbarEnabled" == key) {
			getContentView().setVerticalScrollBarEnabled(value);
		}
		else {
			result = super.setBooleanProperty(key, value);
		}
		return result;
	}
	
	@Override
	protected Object getProperty(String key) {
		Object result = null;
		if ("bounceEnabled" == key || "alwaysBounceHorizontal" == key || "alwaysBounceVertical" == key) {
			result = Boolean.FALSE;
		}
		else if ("horizontalScrollbarEnabled" == key) {
			result = (getContentView().isHorizontalScrollBarEnabled() ? Boolean.TRUE : Boolean.FALSE);
		}
		else if ("verticalScrollbarEnabled" == key) {
			result = (getContentView().isVerticalScrollBarEnabled() ? Boolean.TRUE : Boolean.FALSE);
		}
		else if ("dataSource" == key || "dataSourceDelegate" == key) { // deprecated
			AppLogger.deprecated(key, AppLogger.Kinds.propertyKind, "tableViewDelegate");
			result = tableViewDelegate;
		}
		else if ("tableViewDelegate" == key) {
			result = tableViewDelegate;
		}
		else if ("tableViewListener" == key) {
			result = tableViewListener;
		}
		else if ("pullToRefreshListener" == key) {
			result = pullToRefreshListener;
		}
		else if (key.equals("scrollPositionListener")) { 
			result = scrollPositionListener;
		}
		else if (key.equals("scrollPosition")) {
			// The list's scroll position is converted by toUnits and returned as a Double.
			result = Double.valueOf(toUnits(((TableListView) getContentView()).getScrollPosition()));
		}
		else {
			result = super.getProperty(key);
		}
		return result;
	}

	a.a.a.b.g tableViewListener = null;

	private a.a.a.b.g pullToRefreshListener;
	
	/**
	 * Asks the delegate for the header component of a zero-based section, sent 1-based (section 2
	 * becomes 3.0), with the table first in the non-deprecated mode.
	 */
	private Component buildSectionHeader(int section) {
		Object[] args;
		if (usesDelegate) {
			args = new Object[] {Double.valueOf(section+1)};
		}
		else {
			args = new Object[] {this, Double.valueOf(section+1)};			
		}		
		Object result = callFunction(tableViewDelegate, sectionHeaderViewFn, args);
		Component cell = (Component) result;
		return cell;
	}

	/**
	 * A fixed height of 0 or more wins; otherwise the delegate's value goes through toPixels, and
	 * a null result gives 0, which ensureLayout reads as no header.
	 */
	private int sectionHeaderHeight(int section) {
		int result;
		if (-1 < sectionHeaderHeight) {
			result = sectionHeaderHeight;
		}
		else {
			Object[] args;
			if (usesDelegate) {
				args = new Object[] {Double.valueOf(section+1)};
			}
			else {
				args = new Object[] {this, Double.valueOf(section+1)};
			}
			Object fn_result = callFunction(tableViewDelegate, sectionHeaderHeightFn, args);
			Double heightValue = (Double) fn_result;
			if (null != heightValue) {
				result = toPixels(heightValue);
			}
			else {
				result = 0;
			}
		}
		return result;
	}
	
	/**
	 * Row and section are both sent 1-based (row 0 in section 0 becomes 1.0, 1.0), and a returned
	 * component that is not yet composed is composed before it is returned.
	 */
	private Component buildRow(int row, int section) {
		Object[] args;
		if (usesDelegate) {
			args = new Object[] { Double.valueOf(row + 1), Double.valueOf(section + 1) };
		} else {
			args = new Object[] { this, Double.valueOf(row + 1), Double.valueOf(section + 1) };
		}
		Object result = callFunction(tableViewDelegate, rowViewFn, args);
		Component cell = (Component) result;

		if (cell != null && !cell.isComposed())
			cell.compose();

		return cell;
	}

	/**
	 * A fixed height of 0 or more wins; otherwise the delegate's height is converted with
	 * toPixels, and a null result gives 0.
	 */
	private int rowHeight(int row, int section) {
		int result;
		if (-1 < rowHeight) {
			result = rowHeight;
		}
		else {
			Object[] args;
			if (usesDelegate) {
				args = new Object[] {Double.valueOf(row+1), Double.valueOf(section+1)};
			}
			else {
				args = new Object[] {this, Double.valueOf(row+1), Double.valueOf(section+1)};			
			}	
			Object fn_result = callFunction(tableViewDelegate, rowHeightFn, args);
			Double heightValue = (Double) fn_result;
			if (null != heightValue) {
				result = toPixels(heightValue);
			}
			else {
				result = 0;
			}
		}
		return result;
	}

	/**
	 * Caches the number of sections.
	 */
	private int sectionTotal = -1;

	/**
	 * Caches the number of rows per section.
	 */
	private int[] rowCounts = null;

	/**
	 * Caches the total number of rows and section headers.
	 */
	private int totalRowCount = -1;

	/**
	 * Caches for each section whether the section has a header.
	 */
	private boolean[] sectionHasHeader = null;
	
	/**
	 * Whether the cached table layout is up to date.
	 */
	private boolean layoutValid = false;
	
	/**
	 * Calls the delegate function to determine the number of sections in the table.
	 * @return The section count, or 1 if the delegate returned no number.
	 */
	private int sectionCount() {
		Object fn_result;
		int int_result;
		if (usesDelegate) {
			// In the deprecated mode the delegate receives a single null argument; otherwise it
			// receives the table.
			fn_result = callFunction(tableViewDelegate, sectionCountFn, (Object) null);					
		}
		else {
			fn_result = callFunction(tableViewDelegate, sectionCountFn, this);
		}
		if (null != fn_result && fn_result instanceof Double) {			
			// Fractional counts are truncated, so 2.7 gives 2 sections.
			int_result = (int) ((Double) fn_result).doubleValue();
		} 
		else {
			int_result = 1;
		}
		return int_result;
	}

	/**
	 * Calls the delegate function to determine the number of rows in a section.
	 * @param section The section number (0-based);
	 * @return The row count, or 0 if the delegate returned no number.
	 */
	private int rowCount(int section) {
		Object[] args;
		if (usesDelegate) {
			args = new Object[] {Double.valueOf(section+1)};
		}
		else {
			args = new Object[] {this, Double.valueOf(section+1)};			
		}
		// As with the section count, a fractional row count is truncated toward zero.
		Object fn_result = callFunction(tableViewDelegate, rowCountFn, args);
		if (null != fn_result && fn_result instanceof Double) {			
			return (int) ((Double) fn_result).doubleValue();
		}
		return 0;
	}

	/**
	 * Fixed row height, or -1 to ask the delegate.
	 */
	private int rowHeight = -1;

	/**
	 * Fixed section header height, or -1 to ask the delegate.
	 */
	private int sectionHeaderHeight = -1;

	/**
	 * Helper for maintaining the table layout.
	 */
	TableLayoutHelper layoutHelper = null;

	/**
	 * Updates the cached table layout.
	 */
	private void ensureLayout() {
		// layoutValid true means the cached layout is current; reload() sets it false to force a
		// recount from the delegate on the next call.
		if (!layoutValid) {
			// Get the layout cached locally
			// -- number of sections
			sectionTotal = sectionCount();
			// -- number of rows for each section
			rowCounts = new int[sectionTotal];
			// -- flag indicating for each section whether it has a header
			sectionHasHeader = new boolean[sectionTotal];
			// -- overall number of row views we will be having
			totalRowCount = 0;
			
			// Example: two sections with 3 and 0 rows and a header only on the first give
			// rowCounts {3, 0}, sectionHasHeader {true, false} and totalRowCount 4.
			for (int sectionIndex = 0; sectionIndex < sectionTotal; sectionIndex++) {
				rowCounts[sectionIndex] = rowCount(sectionIndex);
				totalRowCount += rowCounts[sectionIndex];
				// A header exists only when its height is positive, so the fixed header height or
				// the height callback decides whether a section shows one.
				if (0 < sectionHeaderHeight(sectionIndex)) {
					sectionHasHeader[sectionIndex] = true;
					totalRowCount += 1;
				}
			}
			layoutValid = true;
		}
	}

	/**
	 * Set when a reload was requested; detached rows are recycled on the next getView call.
	 */
	private boolean reloadPending = false;
	
	/**
	 * Resolves a list position into a pair of row within the section and section.
	 * The row is -1 when the position is a section header.
	 */
	private int [] resolveIndexPath(int position) {
		// Example with rowCounts {3, 0} and a header on section 0: position 0 gives {-1, 0},
		// position 1 gives {0, 0} and position 3 gives {2, 0}.
		ensureLayout();
		int current = position;
		int section = 0;
		while (true) {
			if (sectionHasHeader[section]) {
				current--;
				// Reaching -1 straight after stepping over the header means this position is the
				// header itself.
				if (current == -1) {
					break;
				}
			}
			// A negative row count makes its section absorb every remaining position.
			if (rowCounts[section] > current || rowCounts[section] < 0) {
				return new int[] {current, section};
			}
			current -= rowCounts[section];
			section++;
		}
		return new int [] { -1, section }; // return section but without row
	}
	
	/**
	 * Holds one row's content view in the list and keeps its component, so recycling and lifecycle
	 * forwarding can reach the row.
	 */
	private class RowContainer extends LinearLayout {
		Component row;
		
		@SuppressWarnings("deprecation")
		public RowContainer(Context context, Component row) {
			super(context);
			this.row = row;
		}
		
		@Override
		public boolean dispatchTouchEvent (MotionEvent event) {
			/* Prevent touches on views hidden by the scrollable container */
			if (row.clipsToBounds && getChildAt(0) instanceof ViewGroup) {
				ViewGroup root = (ViewGroup) getChildAt(0);
				View inner = root.getChildAt(0);
				if (inner instanceof ScrollableRowGroup &&
					shouldBlockTouch(event, (ViewGroup) inner))
				{
                    return false;
				}
			}
			return super.dispatchTouchEvent(event);
		}
		
		/**
		 * Returns true as soon as the group's own component, or a component of any view under the
		 * point, has touch disabled, which makes dispatchTouchEvent drop the event; otherwise
		 * false.
		 */
		private boolean shouldBlockTouch(MotionEvent event, ViewGroup parent) {
			float x = event.getX();
			float y = event.getY();
			// If the lookup throws NullPointerException, the group's own check is skipped and its
			// children are still searched.
			try {
				if (!ComponentLookup.fromView(parent).isTouchEnabled()) {
					return true;
				}
			}
			catch (NullPointerException e) { }
			// Children are scanned from last to first, and the touch point is shifted by the
			// parent's scroll offset before each hit test.
			for (int i = parent.getChildCount() - 1; i >= 0; i--) {
				View child = parent.getChildAt(i);
				Rect rect = new Rect();
				child.getHitRect(rect);
				if (rect.contains((int) (x) + parent.getScrollX(), (int) (y) + parent.getScrollY())) {
					if (child instanceof ViewGroup) {
						// A nested group is checked with a copy of the event moved into its
						// coordinates; for example, scrollX 100 and child left 40 shift x by +60.
						// The copy is recycled once the check returns.
						final MotionEvent shiftedEvent = MotionEvent.obtain(event);
						shiftedEvent.offsetLocation(parent.getScrollX() - child.getLeft(), parent.getScrollY() - child.getTop());
						boolean result = shouldBlockTouch(shiftedEvent, (ViewGroup) child);
						shiftedEvent.recycle();
						// A false result does not end the scan, so overlapping siblings under the
						// point are checked as well.
						if (result) {
							return true;
						}
					}
					else {
						Component c = null;
						try {
							c = ComponentLookup.fromView(child);
						
						}
						catch (NullPointerException e) { }
						if (c != null) {
							boolean result = c.isTouchEnabled();
							if (!result) {
								return true;
							}
						}
					}
				}
			}
			return false;
		}
	}
	
	@Override
	public View getView(int position, View recycled_container, ViewGroup parent) {
		// Negative positions are clamped to 0.
		if (position < 0) {
			position = 0;
		}

		// Get resolved position as section and row
		int [] sectionRowPair = resolveIndexPath(position);
		// resolveIndexPath returns the row within the section first (-1 for a section header) and
		// the section second.
		int row = sectionRowPair[0];
		int section = sectionRowPair[1];
		boolean isHeading = (row == -1);
		
		// Pending rows are pooled before the delegate builds this row, so a dequeueTableRow call
		// made from the delegate can already find them.
		if (reloadPending) {
			reloadPending = false;
			recycleDetachedRows();
		}

		// Resolve table cell		
		Component rowComponent = isHeading ? buildSectionHeader(section) : buildRow(row, section);
		int rowHeight = isHeading ? sectionHeaderHeight(section) : rowHeight(row, section);
		// owner is set to this table on every bind, including rows taken from the pool.
		rowComponent.owner = this;
		View rowView = rowComponent.getContentView();
		// A new RowContainer is made for each call, using the application context.
		RowContainer container = new RowContainer(M2ActiveClient.appContext, rowComponent);
		// Bind UI component associated with this row to the row content view
		// (this is reset on recycling).
		ViewParent rowViewParent = rowView.getParent();
		// A view still attached to an earlier container is detached first, because a view can have
		// only one parent.
		if (rowViewParent != null) {
			((ViewGroup) rowViewParent).removeView(rowView);
		}
		// The tag holds the content view so recycleRow and the visibility passes can find the row
		// later.
		container.setTag(rowView);
		
		// Set height for this row
        AbsListView.LayoutParams containerLayoutParams=new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
        		rowHeight);
        // The height is either the fixed value or the delegate's value, and the width fills the
        // list.
        container.setLayoutParams(containerLayoutParams);
        container.addView(rowView);
		
		// Set rowView margins
		ViewGroup.MarginLayoutParams contentViewLayoutParams = (ViewGroup.MarginLayoutParams) rowView.getLayoutParams();
		// The cast requires the content view to already hold margin layout params; the component's
		// margins are then applied inside the container.
		contentViewLayoutParams.setMargins(rowComponent.marginLeft, rowComponent.marginTop, rowComponent.marginRight, rowComponent.marginBottom);		
		rowView.setLayoutParams(contentViewLayoutParams);
				
		// Only real rows get a click listener, carrying their zero-based row and section; headers
		// get none.
		if (!isHeading) {
	        rowView.setFocusable(true);
	        rowView.setClickable(true);
	        rowView.setOnClickListener(new RowClickListener(this, row, section));
		}

		// onStop then onStart is run on the row component each time the row is bound.
		rowComponent.onStop();
		rowComponent.onStart();
		
		return container;
	}
	
	/**
	 * Uses the same clamping and position resolution as getView, but returns only the height,
	 * without building a view.
	 */
	public int getRowHeight(int position) {
		
		if (position < 0) {
			position = 0;
		}

		// Get resolved position as row and section
		int [] sectionRowPair = resolveIndexPath(position);
		int row = sectionRowPair[0];
		int section = sectionRowPair[1];
		boolean isHeading = (row == -1);
		
		return isHeading ? sectionHeaderHeight(section) : rowHeight(row, section);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Forwarded only to visible rows whose viewState is 3; onStart, onResume and onPause
		// filter on 0, 1 and 2 in the same way.
		for (Component element : (ArrayList<Component>) visibleRows()) {
			if (element.viewState == 3) {
				element.onStop();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		for (Component element : (ArrayList<Component>) visibleRows()) {
			if (element.viewState == 0) {
				element.onStart();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// From API level 11, resuming also notifies observers, so the list queries the adapter
		// again.
		if (Build.VERSION.SDK_INT >= 11) {
			dataObservable.notifyChanged();
		}
		for (Component element : (ArrayList<Component>) visibleRows()) {
			if (element.viewState == 1) {
				element.onResume();
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		for (Component element : (ArrayList<Component>) visibleRows()) {
			if (element.viewState == 2) {
				element.onPause();
			}
		}
	}

	private ArrayList visibleRows() {
		TableListView listView = (TableListView) getContentView();
		int start = listView.getFirstVisiblePosition();
		int end = listView.getLastVisiblePosition();
		return collectRows(start, end);
	}
	
	private ArrayList collectRows(int start, int end) {
		// Position 0, the pull-to-refresh header, is not collected. Child i shows position
		// first + i.
		int first = start;
		if (start == 0) {
			start += 1; // the first child is skipped
		}
		ArrayList components = new ArrayList();
		for (int index = start; index <= end; index++) {
			// Child index is position minus the first visible position; with first 0 and end 3,
			// children 1 to 3 are read. A null child is skipped.
			final RowContainer child = ((RowContainer) ((TableListView) getContentView()).getChildAt(index - first));
			if (null != child) {
				components.add(child.row);
			}
		}
		return components;
	}
	
	/** The first child that holds a row: child 0 is the header while position 0 is visible. */
	private static int firstRowChild(ListView view) {
		return view.getFirstVisiblePosition() == 0 ? 1 : 0;
	}

	@SuppressWarnings("deprecation")
	private void recycleDetachedRows() {
		// Recycle and detach all rows that have a reuse identifier
		TableListView listView = (TableListView) getContentView();		
		// Runs backwards because removeViewInLayout shifts later indices; only containers whose
		// row script table has a reuseIdentifier are pooled and detached, and the others stay.
		for (int index = listView.getChildCount() - 1; index >= 0; index--) {
			View child = listView.getChildAt(index);
			if (child instanceof RowContainer) {
				RowContainer container = (RowContainer) child;
				String identifier = (String) MethodInvoker.lookup(container.row.getScriptTable(), "reuseIdentifier");
				if (identifier != null) {
					recycleRow(child);
					listView.removeViewInLayout(child);
				}
			}
		}
	}
	
	@Override
	public boolean hasStableIds() {
		return false;
	}
	
	@Override
	public boolean isEmpty() {
		// Reads the cached total directly, without refreshing the layout first.
		return (totalRowCount <= 0);
	}

	private final DataSetObservable dataObservable = new DataSetObservable();
 
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		try {
			// DataSetObservable throws IllegalStateException when an observer is registered twice
			// or unregistered while not registered, and both cases are ignored here.
			dataObservable.registerObserver(observer);
		}
		catch (IllegalStateException e) { }
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		try {
			dataObservable.unregisterObserver(observer);
		}
		catch (IllegalStateException e) { }
	}
	
	/**
	 * Within this class it is assigned only by setDelegate, in the deprecated mode, or cleared
	 * when the delegate is null.
	 */
	a.a.a.b.c didSelectRowFn = null;

	public void reload() {
		AppLogger.debug(TAG, "Table reload requested");
		// reloadPending makes the next getView pool the current rows, clearing layoutValid forces
		// a recount, and notifyChanged makes the list query the adapter again.
		reloadPending = true;
		layoutValid = false;
		((TableListView) getContentView()).prepareReload();
		dataObservable.notifyChanged();
	}
	
	public void scrollToTop(boolean animated) {
		scrollToRow(0, 0, animated);
	}
	
	public void scrollToBottom(boolean animated) {		
		// Uses the cached counts; for example, a last section with 5 rows targets row 6 of section
		// sectionTotal - 1.
		scrollToRow(rowCounts[sectionTotal-1] + 1, sectionTotal - 1, animated);
	}
	
	/**
	 * For every earlier section, the list index adds that section's row count plus one; with
	 * rowCounts {3, 4}, row 2 in section 1 gives index 2 + 4 = 6.
	 */
	public void scrollToRow(int row, int section, boolean animated) {
		ListView view = (ListView) getContentView();
		int index = row;
		for (int i = 0; i < section; i++) {
			index += rowCounts[i] + 1;
		}
		if (animated) {
			view.smoothScrollToPosition(index);
		}
		else {
			// Without animation, the target's top is placed one row height above the list's bottom
			// edge; for example, a measured height of 800 and a row of 100 give an offset of 700.
			int selectedPosition = index;
			int selectionHeight = (rowHeight == -1 ? rowHeight(row, section) : rowHeight);
			int offset = view.getMeasuredHeight() - selectionHeight;
			view.setSelectionFromTop(selectedPosition, offset);
		}
	}

	/**
	 * Pools of recycled row components keyed by reuse identifier; created on first use and set to
	 * null by release.
	 */
	private Map reusableRows;

	public void recycleRow(View container) {
		// The tag set in getView is cleared and the container emptied, leaving the content view
		// without a parent so it can join a new container.
		View child = (View) ((RowContainer) container).getTag();
		((RowContainer) container).setTag(null);
		((RowContainer) container).removeAllViews();
		if (null != child) {
			Component row = ComponentLookup.fromView(child);
			// Rows without a reuse identifier, or beyond five per identifier,
			// are released
			String identifier = (String) MethodInvoker.lookup(row.getScriptTable(), "reuseIdentifier");
			boolean recycled = false;
			if (identifier != null) {
				if (reusableRows == null) {
					reusableRows = new HashMap();
				}	
				ArrayList rows = (ArrayList) reusableRows.get(identifier);
	        	if (rows == null) { 
	        		rows = new ArrayList();
	        		reusableRows.put(identifier, rows);
	        	}
	        	// For example, a sixth row for the same identifier is decomposed instead of
	        	// pooled.
	        	if (rows.size() < 5) {
					rows.add(row);
					// We keep at most 5 rows per identifier
					recycled = true;
				}								
			}
			if (!recycled) {
				row.decompose();
			}
			else {
				// A pooled row receives onResume followed by onPause.
				row.onResume();
				row.onPause();
			}
		}
	}

	/**
	 * Pools are first in, first out: the oldest row is removed and returned, and null comes back
	 * when there is no pool or it is empty.
	 */
	public Component takeRecycledRow(String identifier) {
		if (null != reusableRows) {
			ArrayList rows = (ArrayList) reusableRows.get(identifier);
			if (null != rows) {
				if (rows.size() > 0) {
					Component result = (Component) rows.get(0);
					rows.remove(0);
					return result;
				}
			}
		}
		return null;
	}

	@Override
	public int getCount() {
		// The layout is refreshed first, so the count reflects the latest reload.
		ensureLayout();
		return totalRowCount;
	}

	@Override
	public Object getItem(int position) {
		// The item is the {row, section} pair from resolveIndexPath.
		return resolveIndexPath(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Headers and rows share a single view type, matching the count of one below.
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public void release() {		
        try {
        	// Observers are dropped first, so no notification reaches the list while its children
        	// are being torn down.
        	dataObservable.unregisterAll();
        }
        catch (IllegalStateException e) { }
		ListView view = (ListView) getContentView();
		// Starts past the header child while position 0 is visible; a NullPointerException from a
		// child without a component is swallowed and the loop moves on.
		for (int index = firstRowChild(view); index < view.getChildCount(); index++) {
			View child = view.getChildAt(index);
			try {
				// Release the row components
				Component component = ComponentLookup.fromView(((ViewGroup) child).getChildAt(0));
				if (component!=null) {
					((Component)component).release();
				}
			}
			catch (NullPointerException e) { 
			}
		}
		if (view.getChildCount() > 0) {
			// Children are removed from last to first, with their tags cleared.
			for (int index = view.getChildCount() - 1; index >= 0; index--) {
				View child = view.getChildAt(index);
				child.setTag(null);
				view.removeViewInLayout(child);
			}
		}
		if (reusableRows != null) {
			Set<String> keys = reusableRows.keySet();
			Iterator<String> iterator = keys.iterator();
			while(iterator.hasNext()){
			    String key = iterator.next();
			    ArrayList rows = (ArrayList) reusableRows.get(key);
			    // Each pooled row is decomposed and then released, after which the map is emptied
			    // and dropped.
			    for (int index = 0; index < rows.size(); index++) {
			    	final Component row = (Component) rows.get(index);
			    	if (null != row) {
				    	row.decompose();
						row.release();
			    	}
			    }
			}
			reusableRows.clear();
			reusableRows = null;
		}		
		// The base release runs last, after rows and pools are gone.
		super.release();
	}

	/**
	 * Receives visibility state changes.
	 */
	@Override
	protected void setVisibleState(boolean visible) {
		// Propagating visibility state to the table rows
		super.setVisibleState(visible);			
		// Each attached row receives visible combined with the displayed flag, and pooled rows
		// receive the same value.
		ListView view = (ListView) getContentView();
		for (int index = firstRowChild(view); index < view.getChildCount(); index++) {
			View browsing = (View) view.getChildAt(index);
			View scrollable = (View) browsing.getTag();
			if (null != scrollable) {
				Component outer = ComponentLookup.fromView(scrollable);
				if (null != outer) {
					outer.setVisibleState(visible && displayed);
				}
			}
		}
		if (reusableRows != null) {
			Set<String> keys = reusableRows.keySet();
			Iterator<String> iterator = keys.iterator();
			while(iterator.hasNext()){
			    String key = iterator.next();
			    ArrayList rows = (ArrayList) reusableRows.get(key);
			    for (int index = 0; index < rows.size(); index++) {
			    	final Component row = (Component) rows.get(index);
			    	if (null != row) {
			    		row.setVisibleState(visible && displayed);
			    	}
			    }
			}
		}
	}

	/**
	 * Propagates the hidden state to the table rows.
	 */
	@Override
	public void setHiddenState(boolean hidden) {
		super.setHiddenState(hidden);		
		ListView view = (ListView) getContentView();
		// Each attached row, found through its container's tag, receives the hidden state.
		for (int index = firstRowChild(view); index < view.getChildCount(); index++) {
			View browsing = (View) view.getChildAt(index);
			View scrollable = (View) browsing.getTag();
			if (null != scrollable) {
				Component outer = ComponentLookup.fromView(scrollable);
				if (null != outer) {
					outer.setHiddenState(hidden);
				}
			}
		}
	}

	public void notifyRefreshTriggered() {
		// Calls the listener's script method refreshTriggered, passing this table.
		callMethod(pullToRefreshListener, "refreshTriggered", this);
	}

	public a.a.a.b.g scrollPositionListener = null;

	
}
