/*
 * Wraps whatever adapter is set in an adapter that, for each row holding both a toggle button and
 * an expandable part, shows or hides that part and wires the toggle's click. The single shared
 * openPosition is the only state. Each bind reapplies visibility from it, and each click updates
 * it and hides the expandable part of every other row on screen.
 */
package com.zenrolia.android.widgets.slideexpandablelistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import com.zenrolia.android.R;

/**
 * A ListView whose rows hold a part R.id.expandable that opens and closes when the row's
 * R.id.expandable_toggle_button is clicked. One row is open at a time.
 */
public class ActionSlideExpandableListView extends ListView {

	/**
	 * Adapter position of the open row, or -1 when every row is closed.
	 */
	private int openPosition = -1;

	public ActionSlideExpandableListView(Context context) {
		super(context);
	}

	public ActionSlideExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ActionSlideExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Positions from the old data mean nothing for the new adapter, so every row starts
		// closed.
		openPosition = -1;
		super.setAdapter(adapter == null ? null : new SlideExpandableAdapter(adapter));
	}

	private class SlideExpandableAdapter implements WrapperListAdapter {
		private ListAdapter wrapped;

		SlideExpandableAdapter(ListAdapter wrapped) {
			this.wrapped = wrapped;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = wrapped.getView(position, convertView, parent);
			View toggle = view.findViewById(R.id.expandable_toggle_button);
			final View expandable = view.findViewById(R.id.expandable);
			// Rows lacking either view are returned as the wrapped adapter built them, untouched.
			if (toggle != null && expandable != null) {
				// Recycled row views keep whatever visibility they last had, so it is set again on
				// every bind. This is also what closes an open row that scrolled away and comes
				// back after another row was opened.
				expandable.setVisibility(position == openPosition ? View.VISIBLE : View.GONE);
				toggle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (openPosition == position) {
							openPosition = -1;
							expandable.setVisibility(View.GONE);
						} else {
							openPosition = position;
							expandable.setVisibility(View.VISIBLE);
							// Only rows currently attached as children can be reached here; rows
							// off screen are closed later by the visibility check on bind.
							for (int i = 0; i < getChildCount(); i++) {
								View other = getChildAt(i).findViewById(R.id.expandable);
								if (other != null && other != expandable) {
									other.setVisibility(View.GONE);
								}
							}
						}
					}
				});
			}
			return view;
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return wrapped;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return wrapped.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return wrapped.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// Observers go to the wrapped adapter, so its change notifications reach the ListView
			// directly.
			wrapped.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			wrapped.unregisterDataSetObserver(observer);
		}

		@Override
		public int getCount() {
			return wrapped.getCount();
		}

		@Override
		public Object getItem(int position) {
			return wrapped.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return wrapped.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return wrapped.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			return wrapped.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return wrapped.getViewTypeCount();
		}

		@Override
		public boolean isEmpty() {
			return wrapped.isEmpty();
		}
	}
}
