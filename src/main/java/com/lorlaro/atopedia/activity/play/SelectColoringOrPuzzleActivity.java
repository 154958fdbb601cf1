/*
 * Shows a grid of thumbnails from the "puzzle" or "coloring" asset folder, picked by the game
 * number in the launching intent, and opens the puzzle or drawing screen for the tapped picture.
 * onCreate reads the game and year extras before it builds ImageAdapter. That order matters
 * because the adapter's constructor reads the outer game field to choose the folder. Each grid
 * cell loads its bitmap off the main thread through ImageLoadTask, and onItemClick passes on the
 * chosen asset path together with the year.
 */
package com.lorlaro.atopedia.activity.play;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorlaro.atopedia.AtopediaApplication;
import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.activity.play.coloring.DrawActivity;
import com.lorlaro.atopedia.activity.play.jigsaw.PuzzleSolveActivity;
import com.lorlaro.atopedia.core.util.AppUtils;
import com.lorlaro.atopedia.core.util.ValidationUtils;
import com.lorlaro.atopedia.ui.BaseActivity;
import com.lorlaro.atopedia.ui.EQTextView;

import java.io.IOException;
import java.util.ArrayList;

public class SelectColoringOrPuzzleActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * These defaults apply when the intent lacks the extra. year is only passed on to the next
	 * screen, while game selects puzzle (4) or coloring (any other value).
	 */
	private int year = 1;
	private int game = 1;
	private GridView gridView;
	private ImageAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play_coloring);
		setTitle(R.string.actionbar_play);

		if (ValidationUtils.isNotEmpty(getIntent())
				&& getIntent().hasExtra("EXTRAS_GAME")) {
			game = getIntent().getIntExtra("EXTRAS_GAME", 1);
		}

		if (ValidationUtils.isNotEmpty(getIntent())
				&& getIntent().hasExtra("EXTRAS_YEAR")) {
			year = getIntent().getIntExtra("EXTRAS_YEAR", 1);
		}

		EQTextView text = (EQTextView) findViewById(R.id.topHelpTitle);

		// Only game 4 shows the puzzle texts; every other value, including the default 1, falls
		// back to coloring.
		if (game == 4) {
			setSubtitle(R.string.actionbar_puzzle);
			text.setText(R.string.puzzle_choice_text);

		} else {
			setSubtitle(R.string.actionbar_coloring);
			text.setText(R.string.coloring_choice_text);
		}

		gridView = (GridView) findViewById(R.id.gridView);
		gridView.setOnItemClickListener(this);
		adapter = new ImageAdapter(this);
		gridView.setAdapter(adapter);
	}

	/**
	 * Backed by a list of asset paths built once in the constructor, so the grid shows nothing if
	 * the folder listing fails or is empty.
	 */
	private class ImageAdapter extends BaseAdapter {

		private Context context;
		private ArrayList<String> items;
		private LayoutInflater inflater;

		private class ViewHolder {
			ImageView image;
		}

		public ImageAdapter(Context context) {
			this.context = context;
			this.inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			items = new ArrayList<String>();
			String sub = (game == 4) ? "puzzle"
					: "coloring";

			try {
				String[] list = getResources().getAssets().list(sub);
				if (ValidationUtils.isNotEmpty(list) && list.length > 0) {
					for (int i = 0; i < list.length; i++) {
						items.add(sub + "/" + list[i]);
					}
				}
			} catch (IOException exception) {
				// On failure the list stays empty, so getCount returns 0 and the grid is simply
				// blank.
				AppUtils.logException(exception);
			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.itemview_image, parent,
						false);

				final RelativeLayout layout = (RelativeLayout) convertView
						.findViewById(R.id.relativeLayout);
				// The cell is sized only after the grid has been laid out, since its width and
				// height are zero before that. The listener removes itself, so it runs once per
				// inflated cell.
				layout.getViewTreeObserver().addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {
							public void onGlobalLayout() {
								layout.getViewTreeObserver()
										.removeOnGlobalLayoutListener(this);
								float margin = getResources().getDimension(
										R.dimen.play_margin);
								// Splits the grid width into equal columns with a margin at each
								// side and between them. For example, width 1000, margin 20 and 3
								// columns give (1000 - 20 * 4) / 3 = 306 after truncation. The
								// height is the grid height / 1.75, so a 700 px grid gives 400 px
								// cells.
								float width = (gridView.getWidth() - margin
										* (gridView.getNumColumns() + 1))
										/ (float) gridView.getNumColumns();
								float height = (float) gridView.getHeight() / 1.75f;
								AbsListView.LayoutParams params = (AbsListView.LayoutParams) layout
										.getLayoutParams();
								params.width = (int) width;
								params.height = (int) height;
								layout.setLayoutParams(params);
							}
						});

				ViewHolder holder = new ViewHolder();
				holder.image = (ImageView) convertView
						.findViewById(R.id.imageView);
				convertView.setTag(holder);
			}

			String item = (String) getItem(position);

			// Reference to the view holder
			final ViewHolder holder = (ViewHolder) convertView.getTag();

			// Cancel previous background task
			if (ValidationUtils.isNotEmpty(holder.image.getTag())) {
				((ImageLoadTask) holder.image.getTag()).cancel(true);
			}

			// Ask for a new background
			ImageLoadTask task = new ImageLoadTask(holder.image);
			// A recycled view may still have a task running for its previous position, which is
			// why the old task is cancelled before this new one starts.
			task.execute(item);
			// Clears the old picture so a recycled cell does not show another item's image until
			// the new bitmap arrives.
			holder.image.setImageDrawable(null);
			// Keeping the task in the ImageView's tag lets the next getView on this recycled view
			// find and cancel it.
			holder.image.setTag(task);

			return convertView;
		}
	}

	private class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

		private ImageView imageView;

		public ImageLoadTask(ImageView image) {
			this.imageView = image;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			return loadBitmap(params);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			showBitmap(result);
		}

		/**
		 * The target size comes from the intrinsic size of the default article drawable, not from
		 * the cell. Returns null when no path or an empty path is given.
		 */
		protected Bitmap loadBitmap(String... params) {
			Bitmap bitmap = null;

			if (!ValidationUtils.isNotEmpty(params)) {
				return bitmap;
			}

			// Check for params value
			String image = params[0];
			if (!ValidationUtils.isNotEmpty(image)) {
				return bitmap;
			}

			// Get the dimension information to specify the width AND height of
			// the bitmap
			Drawable drawable = AtopediaApplication.getInstance().getResources()
					.getDrawable(R.drawable.ic_article_default);
			int width = drawable.getIntrinsicWidth();
			int height = drawable.getIntrinsicHeight();

			// Decode the bitmap
			return AppUtils.decodeSampledBitmap(image, width, height);

		}

		/**
		 * Skips null bitmaps and tasks cancelled by getView, so a late result for an old position
		 * cannot replace the image of a recycled cell.
		 */
		protected void showBitmap(Bitmap bitmap) {
			// In case of null object
			if (!ValidationUtils.isNotEmpty(bitmap)
					|| !ValidationUtils.isNotEmpty(imageView) || isCancelled()) {
				return;
			}

			// Set new background
			imageView.setImageBitmap(bitmap);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Start specific activity
		Intent intent = null;
		if (game == 4) {
			intent = new Intent(this, PuzzleSolveActivity.class);

		} else {
			intent = new Intent(this, DrawActivity.class);
		}
		// The asset path, not the game number, goes under EXTRAS_GAME; the target activity was
		// already chosen from game above.
		intent.putExtra("EXTRAS_GAME", (String) adapter.getItem(position));
		intent.putExtra("EXTRAS_YEAR", year);
		startActivity(intent);

	}

}
