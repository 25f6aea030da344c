package atws.activity.selectcontract;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import atws.app.R;

import atws.shared.resources.ResourceStrings;
import atws.shared.util.ViewUtils;

import java.util.List;

import contract.ContractItem;

/**
 * Base adapter for a list of contract search results.
 */
@SuppressWarnings("Convert2Lambda")
abstract class BaseContractAdapter<T extends ContractItem> extends RecyclerView.Adapter {

	/**
	 * Subclasses must pick other values for their own row types.
	 */
	static final int TYPE_CARD_VIEW = 0;
	static final int TYPE_FOOTER_VIEW = 1;
	static final int TYPE_HEADER_VIEW = 2;

	private List<T> items;

	private final LayoutInflater inflater;
    private final QueryContractActivity activity;

	private String headerText;
	private String subtitle;

    /**
     * Constructor.
     *
     * @param activity activity object.
     */
	BaseContractAdapter(QueryContractActivity activity) {
		this.activity = activity;
		inflater = LayoutInflater.from(activity);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an id does not follow its item when the list changes.
		return position;
	}

	/**
	 * Returns the number of items.
	 *
	 * @return the number of items.
     */
	@Override
	public int getItemCount() {
		// One header and one footer around the items. Subclasses that add rows override this.
		if (items == null)
			return 0;
		else
			return items.size() + 2;
	}

	/**
	 * Returns the view type for the given position.
	 *
	 * @param position position.
	 * @return view type.
     */
	@Override
	public int getItemViewType(int position) {
		if (position == 0) {
			return TYPE_HEADER_VIEW;
		} else if (position == items.size() + 1) {
			return TYPE_FOOTER_VIEW;
		} else {
			return TYPE_CARD_VIEW;
		}
	}

	/**
	 * Creates the view holder for the given view type.
	 *
	 * @param parent parent.
	 * @param viewType view type.
     * @return view holder.
     */
	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		switch (viewType) {
			case TYPE_HEADER_VIEW: {
				// The header is an empty spacer, full width (-1 is MATCH_PARENT) and card_margin
				// tall.
				View v = new View(parent.getContext());
				int margin = (int) ResourceStrings.getDimension(R.dimen.card_margin);
				v.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, margin));
				return new SpacerViewHolder(v);
			}
			case TYPE_FOOTER_VIEW:
				return new FooterViewHolder(inflater.inflate(R.layout.query_contract_footer_item, parent,false));
			default:
                return createExtraViewHolder(parent, viewType);
        }
    }

    /**
     * Creates custom view holder.
     *
     * @param parent parent of view holder.
     * @param viewType view type for view holder.
     * @return view holder.
     */
    protected abstract RecyclerView.ViewHolder createExtraViewHolder(ViewGroup parent, int viewType);

	/**
	 * Binds view on position.
	 *
	 * @param viewHolder view holder.
	 * @param position position of view.
     */
	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		// The footer is found through getItemCount(), so subclass row counts are respected. The
		// footer's prev button shows headerText and its next button shows subtitle. Other
		// positions are shifted down by one, so subclasses index from 0 after the header.
		if (position == 0) {
			// header spacer has nothing to bind
		} else if (position == getItemCount() - 1) {
			((FooterViewHolder) viewHolder).bind(headerText, subtitle);
		} else {
			bindExtraViewHolder(viewHolder, position - 1);
		}
	}

	/**
	 * Binds the given view holder on the given position.
	 *
	 * @param viewHolder view holder.
	 * @param position position.
     */
	abstract protected void bindExtraViewHolder(RecyclerView.ViewHolder viewHolder, int position);

	protected List<T> getItems() {
		return items;
	}

	protected LayoutInflater getInflater() {
		return inflater;
	}

	protected QueryContractActivity getActivity() {
		return activity;
	}

    public void setHeaderText(String headerText) {
		this.headerText = headerText;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

    /**
     * Sets this adapter items
     *
     * @param items the adapter items
     */
	public void setItems(List<T> items) {
		this.items = items;
	}

	/**
	 * Empty spacer view holder.
     */
	public class SpacerViewHolder extends RecyclerView.ViewHolder {

		public SpacerViewHolder(View itemView) {
			super(itemView);
		}
	}

	/**
	 * View holder with next/prev buttons.
     */
	public class FooterViewHolder extends RecyclerView.ViewHolder {
		private final Button prevButton;
		private final Button nextButton;

		/**
		 * Constructor.
		 *
		 * @param itemView view with prev/next buttons.
         */
		public FooterViewHolder(View itemView) {
			super(itemView);

			prevButton = itemView.findViewById(R.id.prev_button);
			nextButton = itemView.findViewById(R.id.next_button);

			// setCompoundDrawables uses the drawable's own bounds, which ArrowDrawable sets in its
			// constructor. In RTL the arrows swap sides and direction. Width is the text size and
			// height is four fifths of it by integer division: size 42 gives 42 / 5 * 4 = 32.
			if (ViewUtils.isRtl()) {
				int size = (int) nextButton.getTextSize();
				nextButton.setCompoundDrawables(new ArrowDrawable(nextButton.getCurrentTextColor(), size, size / 5 * 4, false), null, null, null);

				size = (int) prevButton.getTextSize();
				prevButton.setCompoundDrawables(null, null, new ArrowDrawable(nextButton.getCurrentTextColor(), size, size / 5 * 4, true), null);
			} else {
				int size = (int) nextButton.getTextSize();
				nextButton.setCompoundDrawables(null, null, new ArrowDrawable(nextButton.getCurrentTextColor(), size, size / 5 * 4, true), null);

				size = (int) prevButton.getTextSize();
				prevButton.setCompoundDrawables(new ArrowDrawable(nextButton.getCurrentTextColor(), size, size / 5 * 4, false), null, null, null);
			}

			ViewUtils.setAccessibility(prevButton, R.string.PREV_BUTTON, "PREV_BUTTON");
			ViewUtils.setAccessibility(nextButton, R.string.NEXT_BUTTON, "NEXT_BUTTON");

			prevButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.prevTab();
				}
			});

			nextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.nextTab();
				}
			});
		}

		/**
		 * Sets subtitle/text of prev/next buttons.
		 *
		 * @param prevText prev button text.
		 * @param nextText next button text.
		 */
		public void bind(String prevText, String nextText) {
			// A null label hides its button.
			if (prevText != null) {
				prevButton.setVisibility(View.VISIBLE);
				prevButton.setText(prevText);
			} else {
				prevButton.setVisibility(View.GONE);
			}

			if (nextText != null) {
				nextButton.setVisibility(View.VISIBLE);
				nextButton.setText(nextText);
			} else {
				nextButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Drawable which can represent arrows (left and right).
     */
	private class ArrowDrawable extends Drawable {
		private Path path;

		private int color;
		private final boolean flipped;

		protected Paint paint;

		/**
		 * Constructor.
		 *
		 * @param color     arrow color.
		 * @param width     arrow width.
		 * @param height    arrow height.
		 * @param flipped   flag indicates arrow bitmap flip or not.
         */
		ArrowDrawable(int color, int width, int height, boolean flipped) {
			this.color = color;

			paint = new Paint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(ResourceStrings.getDimensionPixelSize(R.dimen.quotes_search_arrow_thickness));
			paint.setAntiAlias(true);
			paint.setColor(color);

			// flipped must be assigned before setBounds, which reads it and builds the path that
			// draw() needs.
			this.flipped = flipped;

			setBounds(0, 0, width, height);
		}

		public void draw(Canvas canvas) {
			canvas.drawPath(path, paint);
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

		public int getOpacity() {
			return PixelFormat.UNKNOWN;
		}

		public void setBounds(int left, int top, int right, int bottom) {
			super.setBounds(left, top, right, bottom);

			// Swapping left and right makes the arrow point right; unflipped it points left.
			if (flipped) {
				int temp = right;
				right = left;
				left = temp;
			}

			if (path != null) {
				path.rewind();
			} else {
				path = new Path();
			}

			// The division is integer before the float conversion. Example for bounds 0,0,40,32
			// unflipped: middle_x = -20 and middle_y = 16. The shaft runs (40,16) to (0,16) and
			// the head (20,0) to (0,16) to (20,32). Flipped, middle_x = 20 and the tip is at
			// (40,16).
			float middle_y = (bottom - top) / 2;
			float middle_x = (left - right) / 2;
			path.moveTo(right, top + middle_y);
			path.lineTo(left, top + middle_y);
			path.moveTo(right + middle_x, top);
			path.lineTo(left, top + middle_y);
			path.lineTo(right + middle_x, bottom);
		}
	}
}
