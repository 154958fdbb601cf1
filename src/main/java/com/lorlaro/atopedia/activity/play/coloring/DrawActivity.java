/*
 * Runs the coloring game. A picture path comes from the intent extra "EXTRAS_GAME", or a default
 * asset path when the extra is absent, and the picture is decoded into an image view. A DrawView
 * takes finger strokes, and a crayon list picks the stroke color. The adapter and the click
 * handler share the palette array: the adapter renders one crayon per entry, and the click handler
 * passes the clicked entry to the DrawView. The list's checked position is the only record of the
 * current crayon, and the adapter reads it on every redraw to frame that crayon.
 */
package com.lorlaro.atopedia.activity.play.coloring;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.core.util.AppUtils;
import com.lorlaro.atopedia.core.util.ValidationUtils;
import com.lorlaro.atopedia.ui.BaseActivity;

public class DrawActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	/**
	 * Palette of color resource ids in list order. Index 0 is the starting color, and the clear
	 * entry is rendered by the adapter as an eraser instead of a crayon.
	 */
	private static final int[] colorIds = {
		R.color.atopedia_coloring_blue,
		R.color.atopedia_coloring_blue_light,
		R.color.atopedia_coloring_black,
		R.color.atopedia_coloring_gray,
		R.color.atopedia_coloring_red,
		R.color.atopedia_coloring_brown,
		R.color.atopedia_coloring_green,
		R.color.atopedia_coloring_yellow,
		R.color.atopedia_coloring_beige,
		R.color.atopedia_coloring_pink,
		R.color.atopedia_coloring_mauve,
		R.color.atopedia_coloring_green,
		R.color.atopedia_coloring_green_light,
		R.color.atopedia_coloring_orange,
		R.color.atopedia_coloring_nude,
		R.color.atopedia_coloring_purple,
		R.color.atopedia_coloring_clear
	};
	
	private RelativeLayout contentLayout;
	private String imagePath;
	private DrawView drawView;
	private ListView crayonList;
	private CrayonAdapter crayonAdapter;
	private ImageView imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_play_draw);
		setTitle(R.string.actionbar_play);
		// Default picture, replaced below when the launching intent carries a path.
		imagePath = "coloring/coloriage_1.png";
		
		// The intent is checked before reading the extra. When the extra is present, its string
		// replaces the default path unchanged.
		if (ValidationUtils.isNotEmpty(getIntent())
				&& getIntent().hasExtra("EXTRAS_GAME")) {
			imagePath = getIntent().getStringExtra(
					"EXTRAS_GAME");
		}

		contentLayout = (RelativeLayout) findViewById(R.id.layoutContent);
		
		crayonList = (ListView) findViewById(R.id.listViewCrayons);
		crayonAdapter = new CrayonAdapter(this);
		crayonList.setAdapter(crayonAdapter);
		crayonList.setOnItemClickListener(this);
		// Checks the first crayon so it matches colorIds[0], which is given to the DrawView below;
		// the adapter frames whichever row is checked.
		crayonList.setItemChecked(0, true);
		
		imageView = (ImageView) findViewById(R.id.imageView);
		// The view's size is known only after layout, so decoding waits for a global layout pass
		// and samples the bitmap to the measured width and height. The listener stays registered,
		// so the picture is decoded again on each later layout pass.
		imageView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						int targetW = imageView.getWidth();
						int targetH = imageView.getHeight();

						Bitmap bmp = AppUtils
								.decodeSampledBitmap(imagePath,
										targetW, targetH);
						imageView.setImageBitmap(bmp);
					}
				});
		
		drawView = (DrawView) findViewById(R.id.drawView);
		// The starting stroke color matches the crayon checked above.
		drawView.setSelectedColor(colorIds[0]);
		
		ImageButton btn = (ImageButton) findViewById(R.id.buttonOther);
		// The button may be absent from this layout; when it is present, it shows the restart
		// icon.
		if(ValidationUtils.isNotEmpty(btn)){
			btn.setImageResource(R.drawable.button_restart);
		}
	}
	
	/**
	 * Restart button: wipes the strokes from the drawing layer; the picture's lines over it are
	 * left as is.
	 */
	@Override
	public void buttonOtherClicked(View view) {
		drawView.clearCanvas();
	}

	/**
	 * Checking the row and then notifying the adapter redraws every visible crayon, so only the
	 * new one gets the framed background. The position then indexes colorIds directly: tapping the
	 * fifth row (position 4) selects the red resource.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		AppUtils.logDebug("Clicked on item " + position + " selction " + crayonList.getSelectedItemPosition() + " itemC " + crayonList.getCheckedItemPosition());
		crayonList.setItemChecked(position, true);
		crayonAdapter.notifyDataSetChanged();
		if(position >= 0 || position < colorIds.length){
			drawView.setSelectedColor(colorIds[position]);
		}
	}
	

	/**
	 * Serves the palette to the crayon list, one row per colorIds entry. Each item is the entry's
	 * resource id, and each item id is its position.
	 */
	private class CrayonAdapter extends BaseAdapter {
		class CrayonViewHolder {
			 RelativeLayout layout;
			 View separator;
			 ImageView colorImage;
			 ImageView blurImage;
			 ImageView crayonImage;
		}
		
		private LayoutInflater inflater;
		private Context context;
		
		public CrayonAdapter(Context context) {
			this.context = context;
			this.inflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return colorIds.length;
		}

		@Override
		public Object getItem(int position) {
			return colorIds[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}   

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only new rows are inflated and get a holder with their child views looked up.
			// Recycled rows reuse the holder stored in their tag.
			if(convertView == null){
				convertView = this.inflater.inflate(R.layout.itemview_crayon, parent, false);
				
				CrayonViewHolder ch = new CrayonViewHolder();
				ch.layout = (RelativeLayout) convertView.findViewById(R.id.layoutCrayon);
				ch.separator = convertView.findViewById(R.id.viewSeparator);
				ch.colorImage = (ImageView) convertView.findViewById(R.id.imageViewColor);
				ch.blurImage = (ImageView) convertView.findViewById(R.id.imageViewBlur);
				ch.crayonImage = (ImageView) convertView.findViewById(R.id.imageViewCrayon);				
				convertView.setTag(ch);
			}

			int colorId = (Integer) getItem(position);
			CrayonViewHolder ch = (CrayonViewHolder) convertView.getTag();			
			
			// The clear entry shows the eraser with a gray tint, hides the blur image and shows
			// the separator. Every other entry tints both color images with its own color. Each
			// branch sets every property that varies, so a recycled row shows nothing of its
			// previous entry.
			if(colorId == R.color.atopedia_coloring_clear){
				ch.crayonImage.setImageResource(R.drawable.coloring_erase);
				
				ch.colorImage.setColorFilter(getResources().getColor(R.color.atopedia_gray), PorterDuff.Mode.SRC_ATOP);
				ch.blurImage.setVisibility(View.GONE);
				ch.separator.setVisibility(View.VISIBLE);
			} else {
				ch.crayonImage.setImageResource(R.drawable.coloring_crayon);
				
				ch.blurImage.setColorFilter(getResources().getColor(colorId), PorterDuff.Mode.SRC_ATOP);
				ch.colorImage.setColorFilter(getResources().getColor(colorId), PorterDuff.Mode.SRC_ATOP);
				ch.blurImage.setVisibility(View.VISIBLE);
				ch.separator.setVisibility(View.GONE);
			}
			
			// Only the checked row gets a background: the crayon_background shape with a stroke in
			// the crayon's own color, crayon_stroke_size wide. Other rows have any earlier
			// background removed.
			if(position == crayonList.getCheckedItemPosition()){
				GradientDrawable gd = (GradientDrawable) getResources().getDrawable(R.drawable.crayon_background);
				gd.setStroke(getResources().getDimensionPixelSize(R.dimen.crayon_stroke_size), getResources().getColor(colorId));
			
				ch.layout.setBackground(gd);
			} else {
				ch.layout.setBackground(null);
			}
			
			return convertView;
		}

	}
}
